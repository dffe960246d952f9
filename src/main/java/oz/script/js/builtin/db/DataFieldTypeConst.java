package oz.script.js.builtin.db;

/**
 * Script constants for the type names that GetFieldType() and GetColumnType() give
 * (ResultSetMetaSkeleton.typeName).
 */
public class DataFieldTypeConst {
	/**
	 * Instance fields, not static, so a script reads them through an object of this class; each
	 * value equals its name, so comparing a type name with BIGINT is a plain string match.
	 */
	public final String BIT = "BIT";
	public final String TINYINT = "TINYINT";
	public final String SMALLINT = "SMALLINT";
	public final String INTEGER = "INTEGER";
	public final String BIGINT = "BIGINT";
	public final String FLOAT = "FLOAT";
	public final String REAL = "REAL";
	public final String DOUBLE = "DOUBLE";
	public final String NUMERIC = "NUMERIC";
	public final String DECIMAL = "DECIMAL";
	public final String CHAR = "CHAR";
	public final String VARCHAR = "VARCHAR";
	public final String LONGVARCHAR = "LONGVARCHAR";
	public final String DATE = "DATE";
	public final String TIME = "TIME";
	public final String TIMESTAMP = "TIMESTAMP";
	public final String BINARY = "BINARY";
	public final String VARBINARY = "VARBINARY";
	public final String LONGVARBINARY = "LONGVARBINARY";
	public final String BLOB = "BLOB";
	public final String CLOB = "CLOB";
}
