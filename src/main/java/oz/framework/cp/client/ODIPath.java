package oz.framework.cp.client;

/**
 * Where on the server a local ODI or OZR path points: its category and file name
 * (OZDMaker.registODIPath).
 */
class ODIPath {
	/**
	 * Both fields are final; one instance names one server file.
	 */
	private final String category;
	private final String odiName;

	public ODIPath(String category, String odiName) {
		this.category = category;
		this.odiName = odiName;
	}

	public String getCategory() {
		return category;
	}

	public String getODIName() {
		return odiName;
	}
}
