/*
 * Holds exactly one row of string values with a parallel array of column names, and serves it
 * through next, getString and getMetaData.
 */
package oz.uds.basic;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oz.uds.rs.DefaultResultSet;

class MirrorResultSet extends DefaultResultSet
{
  private int cursor=-1;
  private String[] names;
  private String[] values;
  public MirrorResultSet(String[] names,String[] values)
  {
  	this.names=names;
  	this.values=values;
  }
  
	/**
	 * @see java.sql.ResultSet#next()
	 */
	public boolean next() throws SQLException {
		// The cursor starts before the row. The first call moves onto the row and returns true,
		// and every later call returns false.
		if (cursor<0)
		{
			cursor++;
			return true;
		}
  	return false;
  	
	}

	/**
	 * @see java.sql.ResultSet#getString(String)
	 */
	public String getString(String colName) throws SQLException {
		int index=findIndex(colName);
		if (index>-1)
		{
			try
			{
				return values[index];
			}
			catch (Exception e){}
		}
		return null;
	}
	
	/**
	 * A linear, case-sensitive search. It returns -1 when names is null or no name matches, which
	 * makes getString return null.
	 */
	public final int findIndex(String name){
		if(names==null) return -1;
		for(int i=0; i<names.length; i++){
			if(name.equals(names[i])) return i;
		}
		return -1;
	}	

    	public ResultSetMetaData getMetaData() throws SQLException {   		return new oz.uds.rs.ArrResultSetMeta(names);
   	}

}
