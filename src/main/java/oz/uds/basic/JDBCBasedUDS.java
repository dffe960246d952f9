/*
 * Runs query strings against a JDBC database over one connection and one statement, which init
 * opens and close releases. init loads the driver class named by getjdbcName and then connects to
 * getjdbcURL. getResultSet trims the command through processCommand and executes it on the shared
 * statement, so init must run first.
 */
package oz.uds.basic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public abstract class JDBCBasedUDS extends DefaultUserDataStore
{
  protected Connection conn;
	protected Statement stmt;

	protected abstract String getjdbcName();
	protected abstract String getjdbcURL();

	public void init()throws oz.uds.OZUserDataStoreException
	{
		super.init();
		try {
            Class.forName(getjdbcName());
        } catch (java.lang.ClassNotFoundException e) {
        	throw new oz.uds.OZUserDataStoreException(e.getMessage());
        } 
	    try {
	    	conn = DriverManager.getConnection(getjdbcURL());
	    	stmt = conn.createStatement();
        } catch (java.sql.SQLException e) {
        	if (log) e.printStackTrace(ps);

        	throw new oz.uds.OZUserDataStoreException(e.getMessage());
        } 
	}

	/**
	 * get ResultSet
	 * @param query String
	 * @return ResultSet
	 * @exception OZUserDataStoreException
	 */
	public ResultSet getResultSet(String queryString)   throws oz.uds.OZUserDataStoreException {
		if (log) log("############### getResultSet ##################");
		try {
			queryString = processCommand(queryString);
			// Under standard JDBC a statement keeps only one open ResultSet, so running the next
			// query closes the one returned before.
			return stmt.executeQuery(queryString);
		} catch (java.sql.SQLException e) {
			if (log) e.printStackTrace(ps);
			
			throw new oz.uds.OZUserDataStoreException(e.getMessage()); 
		} 

	}
	
	
	 public Object getRawData(String queryString)   throws oz.uds.OZUserDataStoreException
	{
		return null;
	}

	/**
	 * Close this datasource
	 */
	public void close() {
		super.close();
		try {
			if (stmt != null)
				stmt.close();
			// The fields are cleared so that a second close does nothing.
			stmt = null;
			if (conn != null)
				conn.close();
			conn = null;
		} catch (java.sql.SQLException e) {
			if (log) e.printStackTrace(ps);
		} 
	}
}
