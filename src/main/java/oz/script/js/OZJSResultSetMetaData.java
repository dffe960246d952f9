/*
 * Gives scripts read access to the column count, labels and type names in a result set's metadata;
 * column numbers are 1-based as in JDBC.
 */
package oz.script.js;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oz.uds.ResultSetMetaSkeleton;

/**
 * 자바스크립트용 ResultSetMetaData 클래스
 */
public class OZJSResultSetMetaData
{
	private ResultSetMetaData metaData;
	
	public OZJSResultSetMetaData(ResultSetMetaData meta)
	{
		metaData = meta;
	}
	
	public int GetColumnCount() throws SQLException
	{
		return metaData.getColumnCount();
	}
	
	public String GetColumnName(int col) throws SQLException
	{
		// Returns the label, which can differ from the column name when a query aliases the
		// column.
		return metaData.getColumnLabel(col);
	}
	
	public String GetColumnType(int col) throws SQLException
	{
		return ResultSetMetaSkeleton.typeName( metaData.getColumnType(col) );
	}
}
