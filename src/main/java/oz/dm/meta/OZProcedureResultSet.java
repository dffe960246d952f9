/*
 * Presents a procedure's output values as a one-row JDBC result set. The constructor takes a map
 * from column name to OZProcedureData, plus parallel vectors of column names and types. next
 * yields the single row once. Each getter reads a column by name, or by 1-based index through the
 * name vector, casts the stored object to the requested type and records whether it was null for
 * wasNull. getMetaData builds the metadata from the two vectors.
 */
package oz.dm.meta;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;

import oz.uds.ResultSetMetaSkeleton;
import oz.uds.ResultSetSkeleton;

public class OZProcedureResultSet extends ResultSetSkeleton {
	/**
	 * Maps each column name to an OZProcedureData; the constructor replaces it with the caller's
	 * map.
	 */
	HashMap				dataMap		= new HashMap();

	Vector				columnNames	= new Vector();
	Vector				columnTypes	= new Vector();

	/**
	 * Counts calls to next; only the call made while it is 0 reports a row.
	 */
	int					rowIndex	= 0;
	/**
	 * Null flag from the most recent column read, returned by wasNull; it is false before any
	 * read.
	 */
	boolean				lastNull	= false;

	/**
	 * The three arguments must describe the same columns: every name in columns should be a key in
	 * data, and types should follow the same order.
	 */
	public OZProcedureResultSet(HashMap data, Vector columns, Vector types) {
		this.dataMap = data;
		this.columnNames = columns;
		this.columnTypes = types;
	}

	public boolean next() throws SQLException {

		// Post-increment: the first call sees 0 and returns true, leaving 1; every later call sees
		// a non-zero value and returns false.
		if (rowIndex++ == 0) {
			return true;
		}

		return false;
	}

	public boolean wasNull() {
		return lastNull;
	}

	private Object readColumn(String columnName) {
		// A name missing from the map leaves data null, so the isNull call below throws
		// NullPointerException.
		OZProcedureData data = (OZProcedureData) dataMap.get(columnName);

		if (data.isNull()) {
			lastNull = true;
			return null;
		}

		lastNull = false;
		return data.getData();
	}

	public String getString(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		// The stored object must already be of the requested type; any other type throws
		// ClassCastException rather than being converted. The same rule holds for every getter
		// below.
		return (String) value;
	}

	public boolean getBoolean(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return false;
		}

		return (Boolean) value;
	}

	public byte[] getBytes(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		return (byte[]) value;
	}

	public short getShort(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			// A SQL NULL comes back as -1 from each numeric getter, so callers must check wasNull
			// to tell it apart from a real -1.
			return -1;
		}

		return (Short) value;
	}

	public int getInt(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return -1;
		}

		return (Integer) value;
	}

	public long getLong(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return -1;
		}

		return (Long) value;
	}

	public float getFloat(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return -1;
		}

		return (Float) value;
	}

	public double getDouble(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return -1;
		}

		return (Double) value;
	}

	public Date getDate(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		return (Date) value;
	}

	public Time getTime(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		return (Time) value;
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		return (Timestamp) value;
	}

	public InputStream getBinaryStream(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		// Wraps the stored byte array in a new stream on each call; a stored Blob fails this cast.
		return new ByteArrayInputStream((byte[]) value);
	}

	public Blob getBlob(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		return (Blob) value;
	}

	public Clob getClob(String columnName) throws SQLException {
		Object value = readColumn(columnName);
		if (value == null) {
			return null;
		}

		return (Clob) value;
	}

	public String getString(int columnIndex) throws SQLException {
		// Indexes start at 1, so columnIndex 1 reads element 0 of columnNames; an index outside 1
		// to size throws ArrayIndexOutOfBoundsException from the Vector.
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return (String) value;
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			// As in the name-based form, a NULL gives false.
			return false;
		}

		return (Boolean) value;
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return (byte[]) value;
	}

	public short getShort(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return -1;
		}

		return (Short) value;
	}

	public int getInt(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return -1;
		}

		return (Integer) value;
	}

	public long getLong(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return -1;
		}

		return (Long) value;
	}

	public float getFloat(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return -1;
		}

		return (Float) value;
	}

	public double getDouble(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return -1;
		}

		return (Double) value;
	}

	public Date getDate(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return (Date) value;
	}

	public Time getTime(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return (Time) value;
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return (Timestamp) value;
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return new ByteArrayInputStream((byte[]) value);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return (Blob) value;
	}

	public Clob getClob(int columnIndex) throws SQLException {
		Object value = readColumn((String) (columnNames.elementAt(columnIndex - 1)));
		if (value == null) {
			return null;
		}

		return (Clob) value;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Builds a new metadata object on each call from the same name and type vectors, so their
		// orders must match.
		return new ResultSetMetaSkeleton(columnNames, columnTypes);
	}

}
