package oz.uds;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Base of the column descriptions of AbstractResultSet subclasses. A subclass gives the column
 * count and names, and the types when it knows them (text columns otherwise); the rest is
 * derived from the type. Nothing is known of tables, sizes or nullability.
 */
public abstract class AbstractResultSetMeta implements ResultSetMetaData {

	/**
	 * The count bounds every index check below, which accepts columns 1 to this count.
	 */
	public abstract int getColumnCount() throws SQLException;

	public abstract String getColumnName(int column) throws SQLException;

	public String getColumnLabel(int column) throws SQLException {
		// The label is always the column name.
		return getColumnName(column);
	}

	/** The values are text unless a subclass knows better. */
	public int getColumnType(int column) throws SQLException {
		// The index is checked even though the answer is fixed, so an index out of range fails
		// here as in the other getters.
		check(column);
		return Types.VARCHAR;
	}

	public String getColumnTypeName(int column) throws SQLException {
		return ResultSetMetaSkeleton.typeName(getColumnType(column));
	}

	public String getColumnClassName(int column) throws SQLException {
		// Any type not listed here, text types included, maps to String, and so does the VARCHAR
		// default.
		switch (getColumnType(column)) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class.getName();
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.class.getName();
		case Types.BIGINT:
			return Long.class.getName();
		case Types.REAL:
			return Float.class.getName();
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.class.getName();
		case Types.NUMERIC:
		case Types.DECIMAL:
			return java.math.BigDecimal.class.getName();
		case Types.DATE:
			return java.sql.Date.class.getName();
		case Types.TIME:
			return java.sql.Time.class.getName();
		case Types.TIMESTAMP:
			return java.sql.Timestamp.class.getName();
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return byte[].class.getName();
		default:
			return String.class.getName();
		}
	}

	public boolean isSigned(int column) throws SQLException {
		// Only the numeric types report signed; text, dates, booleans and binary report false.
		switch (getColumnType(column)) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	public int isNullable(int column) throws SQLException {
		check(column);
		// This is the "nullability unknown" constant of ResultSetMetaData.
		return columnNullableUnknown;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		check(column);
		return false;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		// This follows getColumnType through getColumnClassName, so only columns that map to
		// String are case sensitive.
		return getColumnClassName(column).equals(String.class.getName());
	}

	/** The rows can't be queried by a where clause. */
	public boolean isSearchable(int column) throws SQLException {
		check(column);
		return false;
	}

	public boolean isCurrency(int column) throws SQLException {
		check(column);
		return false;
	}

	/** Unknown: 0. */
	public int getColumnDisplaySize(int column) throws SQLException {
		check(column);
		return 0;
	}

	/** Unknown: 0. */
	public int getPrecision(int column) throws SQLException {
		check(column);
		return 0;
	}

	/** Unknown: 0. */
	public int getScale(int column) throws SQLException {
		check(column);
		return 0;
	}

	/** Not from a table: "". */
	public String getSchemaName(int column) throws SQLException {
		check(column);
		return "";
	}

	/** Not from a table: "". */
	public String getTableName(int column) throws SQLException {
		check(column);
		return "";
	}

	/** Not from a table: "". */
	public String getCatalogName(int column) throws SQLException {
		check(column);
		return "";
	}

	public boolean isReadOnly(int column) throws SQLException {
		check(column);
		return true;
	}

	public boolean isWritable(int column) throws SQLException {
		// Both writable answers derive from isReadOnly, so they stay false unless a subclass
		// overrides isReadOnly.
		return !isReadOnly(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return !isReadOnly(column);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; it holds no delegate.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException(getClass().getName() + " is not a " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	private void check(int column) throws SQLException {
		// Column indexes are 1-based, as in JDBC, and getColumnCount is asked on every call.
		if (column < 1 || column > getColumnCount())
			throw new SQLException("The column index is invalid : " + column);
	}
}
