/*
 * A ResultSet with no rows and no columns: next is always false, every name reads as null, and
 * wasNull always reports true.
 */
package oz.uds.rs;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 항상 빈 결과를 돌려주는 ResultSet.
 * <P>
 */
public class NullResultSet extends DefaultResultSet {
	public NullResultSet() {
	}
	
	public boolean next() throws SQLException {
		return false;
	}

	public String getString(String name) throws SQLException {
		return null;
	}
  
	public ResultSetMetaData getMetaData() throws SQLException {
		return new NullResultSetMeta();
	}
  
	public boolean wasNull() throws SQLException {
		return true;
	}
}
