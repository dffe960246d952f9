/*
 * Serves one row of string values through the ResultSet interface, held in parallel name, type and
 * value arrays passed to set(). next() yields that row once and first() rewinds it. getString
 * finds a column by name, ignoring case, and records whether its value was null for wasNull().
 */
package oz.dm.meta;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oz.uds.ResultSetMetaSkeleton;
import oz.uds.ResultSetSkeleton;

public final class OneRowResultSet extends ResultSetSkeleton {
	private String[] names;
	private String[] values;
	private String[] types;
	private boolean valueWasNull;
	private boolean consumed;
	/**
	 * The arrays are kept as given and must line up by index; if any is left null, a name lookup
	 * throws.
	 */
	public void set(String[] names, String[] types, String[] values){
		this.names = names;
		this.types= types;
		this.values= values;
	}
	/**
	 * Returns true exactly once, then false until first() is called again; set() does not reset
	 * this flag.
	 */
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
	 * An unknown name throws SQLException; "Id" matches a stored "ID", but "IDX" does not.
	 */
	@Override
	public String getString(String fieldname) throws SQLException {
		if (fieldname==null) throw new RuntimeException("fieldname is null");
		int index= indexOfField(fieldname);
		if (index <0) throw new SQLException("There is no field has name '"+ fieldname +"'");
		valueWasNull= values[index] == null;
		return values[index];
	}
	@Override
	public boolean wasNull() {
		return valueWasNull;
	}
	@Override
	public void close() throws SQLException {
	}
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return new ResultSetMetaSkeleton(names, types);
	}
	/**
	 * Linear scan returning the first match, so with duplicate names the earlier column wins.
	 */
	private int indexOfField(String field){
		checkInitialized();
		int length= names.length;
		for(int i=0; i<length; i++){
			if (names[i].equalsIgnoreCase(field)){
				return i;
			}
		}			
		return -1;
	}
	private void checkInitialized(){
		if (names==null) throw new RuntimeException("Names is not set");
		if (types==null) throw new RuntimeException("Types is not set");
		if (values==null) throw new RuntimeException("Values is not set");
	}
}
