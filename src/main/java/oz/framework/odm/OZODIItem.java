/*
 * Read-only description of one ODI: its category, name, file name and parameter array. Only code
 * in this package or subclasses can create one.
 */
package oz.framework.odm;

public class OZODIItem {
	private String category;
	private String odiName;
	private String odiFileName;
	private OZParameter[] odiParameters;

	/**
	 * OZReportParameter passes the entry's full path as odiName and the ".odi"-suffixed name as
	 * odiFileName.
	 */
	protected OZODIItem(String category, String odiName, String odiFileName,
			OZParameter[] formParameters) {
		this.category = category;
		this.odiName = odiName;
		this.odiFileName = odiFileName;
		this.odiParameters = formParameters;
	}

	public String getCategory() {
		return category;
	}

	public String getODIName() {
		return odiName;
	}

	public String getODIFileName() {
		return odiFileName;
	}

	public OZParameter[] getODIParameters() {
		return odiParameters;
	}

}
