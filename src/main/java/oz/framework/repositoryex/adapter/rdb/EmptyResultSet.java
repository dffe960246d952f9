/*
 * Supplies a result set with no rows, which NestedSetRepository returns from its ancestor and
 * subtree selects when the id list is empty, so callers can loop over it without running any SQL.
 * next and first report no row, and close does nothing. Column getters return fixed values instead
 * of failing: null for object types, -1 for numeric types and true for booleans.
 */
package oz.framework.repositoryex.adapter.rdb;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import oz.uds.AbstractResultSet;

class EmptyResultSet extends AbstractResultSet {
	final NestedSetRepository owner;

	EmptyResultSet(NestedSetRepository owner){
		this.owner = owner;
	}
	
	/**
	 * Returning false on the first call lets a caller's while (rs.next()) loop end before any
	 * column is read.
	 */
	public boolean next() throws SQLException {
		return false;
	}

	public String getString(String columnName) throws SQLException {
		return null;
	}

	public boolean getBoolean(String columnName) throws SQLException {
		return true;
	}

	public byte getByte(String columnName) throws SQLException {
		return (byte)-1;
	}

	public short getShort(String columnName) throws SQLException {
		return (short)-1;
	}

	/**
	 * Any int column reads as -1, so a caller that skips next() gets -1 rather than an exception.
	 */
	public int getInt(String columnName) throws SQLException {
		return -1;
	}

	public long getLong(String columnName) throws SQLException {
		return -1;
	}

	public float getFloat(String columnName) throws SQLException {
		return (float)-1;
	}

	public double getDouble(String columnName) throws SQLException {
		return (double)-1;
	}

	public java.math.BigDecimal getBigDecimal(String columnName) throws SQLException {
		return null;
	}

	/**
	* @deprecated
	*/
	public java.math.BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		return null;
	}

	public java.sql.Date getDate(String columnName) throws SQLException {
		return null;
	}

	public java.sql.Time getTime(String columnName) throws SQLException {
		return null;
	}

	public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
		return null;
	}

	public java.sql.Blob getBlob(String columnName) throws SQLException {
		return null;
	}

	public java.sql.Clob getClob(String columnName) throws SQLException {
		return null;
	}

	public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
		return null;
	}

	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		return null;
	}
	
	/**
	 * Nothing is held open, so there is nothing to release and repeated calls have no effect.
	 */
	public void close() throws SQLException{}

	public boolean first() throws SQLException {
		return false;
	}

	public boolean wasNull() throws SQLException {
		return false;
	}
}
