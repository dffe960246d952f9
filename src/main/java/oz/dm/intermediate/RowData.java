package oz.dm.intermediate;

/** The value of one column of the current row: column name, java.sql.Types code and value. */
class RowData {
	String name;
	int type;
	Object value;

	RowData(String name, int type, Object value) {
		// The fields are package-visible and changed in place by Set.
		Set(name, type, value);
	}

	void Set(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}
}
