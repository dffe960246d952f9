package oz.dm;

/** Text of an HTML fragment, built piece by piece. */
class HtmlString {
	private final StringBuffer data;

	/**
	 * A null start throws NullPointerException, from StringBuffer.
	 */
	HtmlString(String start) {
		data = new StringBuffer(start);
	}

	void Add(String s) {
		data.append(s);
	}

	void Add(int n) {
		data.append(n);
	}

	void AddSpace() {
		data.append(' ');
	}

	String GetData() {
		return data.toString();
	}
}
