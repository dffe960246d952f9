/*
 * Wraps a connection that was opened elsewhere and hands out statements over it, using a query
 * timeout fixed when the wrapper is built. Prepared statements are cached by query text, and plain
 * statements are recorded as they are created. Release closes all of them. Close does nothing, so
 * closing or returning the connection itself is left to whoever supplied it.
 */
package oz.script.js.builtin.db;

import com.ralreto.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZJSConnection {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".ScriptModule");
	private OZConnection connection;
	/**
	 * Keyed by query text, so preparing the same SQL twice returns the same wrapper.
	 */
	private Hashtable preparedStatements = new Hashtable();
	private Vector statements = new Vector();
	private int queryTimeout = 0;
	
	/**
	 * The timeout given here is applied to every statement this wrapper creates; a null connection
	 * makes every statement and transaction method throw SQLException.
	 */
	public OZJSConnection(OZConnection connection, int queryTimeout){
		this.connection = connection;
		this.queryTimeout = queryTimeout;
	}
	
	// the wrapped connection is not closed here
    public void Close(){
	}

	public boolean GetAutoCommit() throws SQLException{
		if(connection!=null){
			return connection.getConnection().getAutoCommit();
		}
		else{
			throw new SQLException("Connection is null");
		}
	}

	public void SetAutoCommit(boolean autoCommit) throws SQLException{
		if(connection!=null){
			connection.getConnection().setAutoCommit(autoCommit);
		}
		else{
			throw new SQLException("Connection is null");
		}
	}

	public void Commit() throws SQLException{
		if(connection!=null){
			connection.commit();
		}
		else{
			throw new SQLException("Connection is null");
		}
	}

	public void Rollback() throws SQLException{
		if(connection!=null){
			connection.rollback();
		}
		else{
			throw new SQLException("Connection is null");
		}
	}
	/**
	 * Recorded in statements so that Release can close it later.
	 */
	public OZJSStatement CreateStatement() throws SQLException{
		if(connection!=null){
			OZJSStatement ps = new OZJSStatement(connection.createStatement());
			ps.SetQueryTimeout(queryTimeout);
			statements.addElement(ps);			
			return ps; 
		}
		throw new SQLException("Connection is null");
	}	
	
	/**
	 * Returns the cached wrapper when this exact query text was prepared before, and sets the
	 * timeout again either way.
	 */
	public OZJSPreparedStatement PrepareStatement(String query) throws SQLException{
		
		log.debug("DBConnection query :" + query);
		
		if(connection!=null){
			OZJSPreparedStatement ps = (OZJSPreparedStatement)preparedStatements.get(query);
			if(ps==null){
				PreparedStatement dbPs = connection.prepareStatement(query);
				
				ps = new OZJSPreparedStatement(dbPs);
				preparedStatements.put(query, ps);
			}
			ps.SetQueryTimeout(queryTimeout);
			return ps; 
		}
		throw new SQLException("Connection is null");
	}
	
	public OZJSStatement CreateStatement(int resultSetType, int resultSetConcurrency) throws SQLException{
		if(connection!=null){
			OZJSStatement ps = new OZJSStatement(connection.createStatement(resultSetType, resultSetConcurrency));
			ps.SetQueryTimeout(queryTimeout);
			statements.addElement(ps);			
			return ps; 					
		}
		throw new SQLException("Connection is null");
	}	
	
	public OZJSStatement CreateStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{		
		if(connection!=null){
			OZJSStatement ps = new OZJSStatement(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
			ps.SetQueryTimeout(queryTimeout);
			statements.addElement(ps);			
			return ps; 
		}
		throw new SQLException("Connection is null");
	}
	
	public OZJSPreparedStatement PrepareStatement(String query, int resultSetType, int resultSetConcurrency) throws SQLException{
		
		log.debug("DBConnection query :" + query);
		
		if(connection!=null){
			// The lookup ignores the result-set arguments, so SQL that was prepared earlier with
			// other arguments returns that earlier statement.
			OZJSPreparedStatement ps = (OZJSPreparedStatement)preparedStatements.get(query);
			if(ps==null){
				PreparedStatement dbPs = connection.prepareStatement(query,resultSetType, resultSetConcurrency);
				
				ps = new OZJSPreparedStatement(dbPs);
				preparedStatements.put(query, ps);
			}
			ps.SetQueryTimeout(queryTimeout);
			return ps; 
		}
		throw new SQLException("Connection is null");
	}	
	
	public OZJSPreparedStatement PrepareStatement(String query, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException{
		
		log.debug("DBConnection query :" + query);
		
		if(connection!=null){
			OZJSPreparedStatement ps = (OZJSPreparedStatement)preparedStatements.get(query);
			if(ps==null){
				PreparedStatement dbPs = connection.prepareStatement(query, resultSetType, resultSetConcurrency, resultSetHoldability);
				
				ps = new OZJSPreparedStatement(dbPs);
				preparedStatements.put(query, ps);
			}
			ps.SetQueryTimeout(queryTimeout);
			return ps; 
		}
		throw new SQLException("Connection is null");
	}	
	
	/**
	 * Closes each cached prepared statement and each created statement, ignoring SQLException on
	 * each so the rest still close. The connection stays open because Close does nothing.
	 */
	public void Release(){

		Enumeration en = preparedStatements.elements();
		while(en.hasMoreElements()){
			OZJSPreparedStatement ps = (OZJSPreparedStatement)en.nextElement();
			try{
				ps.Close();
			}catch(SQLException e){}
		} 
		
		for(int i=0; i<statements.size(); i++){
			OZJSStatement st = (OZJSStatement)statements.elementAt(i);
			try {
				st.Close();
			} catch (SQLException e) {}
		}
		
		
		Close();
	}

}
