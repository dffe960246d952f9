/*
 * Exposes an array of OZField objects as a one-row ResultSet whose columns are read by exact field
 * name. next() yields the single row once, until first() rewinds it.
 */
package oz.dm.meta;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oz.dm.OZBindException;
import oz.uds.ResultSetSkeleton;

public class ParameterResultSet extends ResultSetSkeleton {
	private OZField[] fields;
	private boolean consumed;
	public ParameterResultSet(OZField[] fields){
		this.fields= fields;
	}
	@Override
	public boolean next() throws SQLException {
		if (consumed) return false;
		consumed= true;
		return true;
	}
	@Override
	public boolean first() throws SQLException {
		consumed= false;
		return true;
	}
	/**
	 * Case-sensitive, first-match lookup. An OZBindException from a field is rethrown as
	 * SQLException carrying its message, and an unmatched name also raises SQLException.
	 */
	@Override
	public String getString(String fieldname) throws SQLException {
		if (fieldname == null) throw new RuntimeException("fieldname is null");
		int length= fields.length;
		try {
			for (int i = 0; i < length; i++) {
				if (fieldname.equals(fields[i].getFieldName())) {
					return fields[i].getString();
				}
			}
		} catch (OZBindException e) {
			throw new SQLException(e.getMessage());
		}
		throw new SQLException("There is no column has name '" + fieldname + "'");
	}
	/**
	 * Reports false regardless of the last value read.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return false;
	}
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLException("ParameterResultSet do not support this method");
	}
	@Override
	public void close() throws SQLException {
	}
}
