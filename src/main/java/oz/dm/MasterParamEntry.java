package oz.dm;

/** One parameter of a MasterParamList: name, value and java.sql.Types code. */
class MasterParamEntry {
	String name;
	String value;
	/**
	 * A java.sql.Types code, so 12 means VARCHAR.
	 */
	int fieldType;
}
