/*
 * Serves the same forcs:websphere URL form as WSJDBCDriver and differs only in the default naming
 * factory of its shared JNDI context. Loading the class builds that context and registers an
 * instance with DriverManager. connect validates the prefix via acceptsURL, takes the data source
 * name, user and password from the URL, and returns a connection from the DataSource found under
 * that name. If both classes are loaded, both accept the same URLs, and DriverManager uses the
 * first registered driver that returns a connection.
 */
package com.ralreto.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * JDBC Driver
 * to WebSphere WsnInitialContextFactory
 *
 */
public class WSJDBCDriver2 implements Driver {

	/**
	 * Null after a failed context build, which connect checks before throwing. Its declaration
	 * comes before the static block so the null initializer cannot overwrite the built context.
	 */
	private static Context initialContext = null;

	static {
		try {
			Hashtable Env = new Hashtable();
			// The system property java.naming.factory.initial, where set, names another factory.
			Env.put( Context.INITIAL_CONTEXT_FACTORY,
					 System.getProperty( Context.INITIAL_CONTEXT_FACTORY, "com.ibm.websphere.naming.WsnInitialContextFactory"));
			initialContext = new InitialContext( Env );
		} catch ( Exception e ) {
			System.out.println( "Fail to create the initial CTX : " + e.getMessage() );
			e.printStackTrace();
		}

		// Runs whether or not the context was built.
		try {
			Driver wsDriver = new WSJDBCDriver2();
			DriverManager.registerDriver(wsDriver);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * forcs:websphere:DataSourceName:user:password
	 *
	 */
	public Connection connect(String url, Properties info)	throws SQLException {

		// Answering null leaves the URL to any other registered driver.
		if ( !acceptsURL(url) ) return null;

		// Colon-split with empty fields dropped, so 'forcs:websphere:ds:u:p' yields name ds, user
		// u and password p. Text after the password is ignored, and info is never consulted.
		StringTokenizer tokenizer = new StringTokenizer(url,":");
		String dummy    = (String) tokenizer.nextElement();
		String dummy2   = (String) tokenizer.nextElement();

		if ( !tokenizer.hasMoreTokens() )
			throw new SQLException("Invalid URL. There is no source name.");

		String dataSourceName = (String) tokenizer.nextElement();

		if ( !tokenizer.hasMoreTokens() )
			throw new SQLException("Invalid URL. There is no user name.");

		String userName = (String) tokenizer.nextElement();

		if ( !tokenizer.hasMoreTokens() )
			throw new SQLException("Invalid URL. There is no password.");

		String password = (String) tokenizer.nextElement();

		System.out.println("DATA SOURCE     " + dataSourceName);
		System.out.println("User            " + userName);
		System.out.println("Pass            " + "********");

		if ( initialContext == null )
			throw new SQLException("The initial CTX could not be created.");

		try {
			Connection con = null;
			// One context serves all threads, and JNDI contexts need not tolerate concurrent
			// calls, so the lookup and getConnection run under its lock.
			synchronized ( initialContext ) {
				DataSource ds = (DataSource) initialContext.lookup(dataSourceName);
				con = ds.getConnection(userName, password);
			}
			return con;
		} catch (NamingException ne) {
			throw new SQLException("Can't lookup DataSource has name '" + dataSourceName + "'. : " + ne.getMessage() );
		}
	}

	/**
	 * A null URL is refused. Otherwise the first token must be forcs and the second websphere, and
	 * any later tokens are left to connect.
	 */
	public boolean acceptsURL(String url) throws SQLException {
		if ( url == null ) return false;
		StringTokenizer tokenizer = new StringTokenizer(url,":");
		String dummy = (String) tokenizer.nextElement();
		if ( !"forcs".equals(dummy) ) return false;
		if ( !tokenizer.hasMoreTokens() ) return false;
		String dummy2 = (String) tokenizer.nextElement();
		if ( !"websphere".equals(dummy2) ) return false;
		return true;
	}

	public DriverPropertyInfo[] getPropertyInfo(String str,	Properties properties)	throws SQLException {

		return new DriverPropertyInfo[] {};
	}

	public int getMajorVersion() {

		return 1;
	}

	public int getMinorVersion() {

		return 1;
	}

	public boolean jdbcCompliant() {

		return true;
	}

	/**
	 * The driver writes no java.util.logging records of its own; this is the logger of its package.
	 */
	public java.util.logging.Logger getParentLogger() {
		return java.util.logging.Logger.getLogger("com.ralreto.jdbc");
	}
}
