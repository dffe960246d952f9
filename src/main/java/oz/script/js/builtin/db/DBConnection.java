/*
 * Gives scripts a JDBC connection and tracks every statement it hands out. Connect picks the
 * source: the server's connection pool, found by alias or by a pool key built from the vendor and
 * params, or a direct connection, found through the PoolManager alias or a driver and URL built
 * from the vendor's format strings with params filled in. Both paths set queryTimeout, which is
 * then applied to each statement created afterwards. Release closes all tracked statements and
 * then calls Close, which returns or closes the connection along the same path Connect used.
 */
package oz.script.js.builtin.db;

import com.ralreto.log4oz.OZLog;

import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.script.js.IBuiltInObject;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class DBConnection implements IBuiltInObject {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".ScriptModule");
	private String vendorName = "";
	private String alias = null;
	private boolean useServerPool = false;
	private oz.framework.db.OZConnection connection;
	/**
	 * Cache of prepared statements keyed by query text, so preparing the same SQL again returns
	 * the same wrapper.
	 */
	private Hashtable preparedStatements = new Hashtable();
	private Vector statements = new Vector();
	
	/**
	 * Connection items such as user, password and querytimeout. The values are substituted into
	 * the vendor's URL, driver and key formats.
	 */
	private HashMap params;
	private int queryTimeout = 0;
	
	/**
	 * user and password are pre-filled with empty strings, so the toString calls in
	 * getDirectConnection and getPoolKey have a value even when a script never sets them.
	 */
	public DBConnection(){
		params = new HashMap();
		params.put("user", "");
		params.put("password", "");
	}
	
	public void AddItemValue(String key, String value){
		params.put(key, value);
	}
	
	public void SetVendor(String vendor){
		vendorName = vendor;
	}

	public void SetAlias(String alias){
		this.alias = alias;
	}

	/**
	 * Opens a connection from the server pool, or directly when the pool is
	 * not used or the server runs bare standalone.
	 */
	public boolean Connect(boolean useServerPool){
		boolean ret = true;
		// Stored so that Close later takes the same branch, pool or direct, that was used to open
		// the connection.
		this.useServerPool = useServerPool;

		// A bare standalone server has no pool to use, so it always falls back to a direct
		// connection.
		if(useServerPool && !OZServer.isBareStandAlone){
			connection = getServerConnection();
			ret = connection != null;
		}
		else{
			connection = getDirectConnection();
			ret = connection != null;
		}

		return ret;
	}

	public boolean IsClosed(){
		// A missing connection, or one whose isClosed check throws SQLException, is reported as
		// closed.
		boolean ret = true;		
		if(connection==null){
			return ret;
		}
		
		try{
			ret = connection.getConnection().isClosed();
		}catch(SQLException se){
		}
		return ret;
  	}
	/**
	 * The connection must be released the same way it was obtained: back to the pool by alias or
	 * pool key, back to the PoolManager by alias, or closed directly. The field is cleared only
	 * when this succeeds, so after an SQLException it still holds the connection.
	 */
	public void Close(){
		if(connection==null) return;
		try{
			if(useServerPool && !OZServer.isBareStandAlone){ 
				if(alias != null && !"".equals(alias)){
					ResourceManager.getInstance().getPoolManager().freeConnectionByAlias(alias, connection);
				}
				else{
					ResourceManager.getInstance().getPoolManager().freeConnection(getPoolKey(), connection);
				}
			}
			else{ // direct connection
				if(!IsClosed()){
					if(alias != null && !"".equals(alias)){
						oz.framework.db.PoolManager pm = (oz.framework.db.PoolManager) oz.framework.db.PoolManager.getInstance(null, null); 
						pm.freeConnectionByAlias(alias, connection);
					}
					else{
						connection.getConnection().close();				
					}
				}
			}				
			connection = null;
		}catch(SQLException e){
			e.printStackTrace();  
		}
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
	 * Each statement is also recorded in statements so that Release can close it; the connection's
	 * current queryTimeout is applied first.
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
	 * The cache is keyed only by the query text, so a repeated query returns the existing wrapper.
	 * The current queryTimeout is set again on each call.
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
			// The cache lookup ignores the result-set arguments, so if the same SQL was prepared
			// earlier with other arguments, the earlier statement is returned.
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
	 * Closes every cached prepared statement and every created statement, ignoring errors on each
	 * one so that the rest still get closed, and then releases the connection through Close.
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
	
	/**
	 * Takes a connection from the server pool, and the query timeout from that pool's settings. An
	 * explicit alias wins over the key built by getPoolKey. An SQLException is printed and the
	 * method returns null, which makes Connect return false.
	 */
	private oz.framework.db.OZConnection getServerConnection(){
		oz.framework.db.OZConnection connection = null;
		try{
			if(alias != null){
				connection = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(alias).getConnection();
				queryTimeout = ResourceManager.getInstance().getPoolManager().getPoolInfo(alias).getQueryTimeout();
			}
			else{
				String poolKey = getPoolKey();			
				connection = ResourceManager.getInstance().getPoolManager().getConnectionPoolByKey(poolKey).getConnection();
				queryTimeout = ResourceManager.getInstance().getPoolManager().getConnectionPoolByKey(poolKey).getPoolInfo().getQueryTimeout();
			}
		}catch(java.sql.SQLException e){
			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * Without an alias, the vendor's driver class and URL must both be non-empty before a
	 * connection is attempted, and any failure leaves the result null. The querytimeout item sets
	 * the timeout: "30" gives 30, while a missing, empty or non-numeric value gives 0.
	 */
	private oz.framework.db.OZConnection getDirectConnection(){
		oz.framework.db.OZConnection connection = null;
		if(alias != null){
			try{
				connection = oz.framework.db.PoolManager.getInstance(null, null).getConnectionByAlias(alias);
				queryTimeout = oz.framework.db.PoolManager.getInstance(null, null).getConnectionPoolInfo().getQueryTimeout();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else{			
			String driverClass = getDriverClass();
			String url = getUrl();	
			
			if(driverClass.length() != 0 && url.length() != 0){
				try{
					Driver driver = (Driver)Class.forName(driverClass).newInstance();
					Properties info = new Properties();
					info.put("user", params.get("user").toString());
					info.put("password", params.get("password").toString());
					String queryTimeOut = (String)params.get("querytimeout");
					if(StringUtil2.isNullOrEmpty(queryTimeOut)) queryTimeOut = "0";
					try{
						queryTimeout = Integer.parseInt(queryTimeOut);
					}catch(Exception e){
						queryTimeout = 0;
					}
					connection = new OZConnection(driver.connect(url, info),"");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		return connection;
	}	
	
	/**
	 * Looks up the vendor by its upper-cased name and fills the driver format with params. It
	 * returns "" when the vendor is unknown or the lookup throws, and getDirectConnection treats
	 * "" as nothing to connect to.
	 */
	private String getDriverClass(){
		try{
			String result = "";
			
			oz.framework.db.Vendor vendor = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendorName.toUpperCase());
			if(vendor != null){
				result = oz.framework.db.VendorUtil.replaceKey(vendor.getDriverFormat(), params);
			}
			else{
				log.error("Vendor is not set.");
			}
			return result;
		}catch(Exception e){
			log.error(e.getMessage());
			return "";	
		}
	}	
	private String getUrl(){
		try{
			String result = "";					
			oz.framework.db.Vendor vendor = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendorName.toUpperCase());
			if(vendor != null){
				result = oz.framework.db.VendorUtil.replaceKey(vendor.getURLFormat(), params);
			}
			else{
				log.error("Vendor is not set.");
			}
			return result;
		}catch(Exception e){
			log.error(e.getMessage());
			return "";	
		}
	}
	
	/**
	 * Builds the key used to find the pool: the upper-cased vendor name, then the user, then "^"
	 * plus the param value for each key-format item that matches a param key, in key-format order.
	 * For vendor "oracle", user "u1" and items that come out as host=h and port=1521, the key is
	 * "ORACLEu1^h^1521" before replaceKey runs.
	 */
	private String getPoolKey(){
		try{
			String result = "";
			
			oz.framework.db.Vendor vendor = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendorName.toUpperCase());					
			if(vendor != null){
				String[] keyItems = StringUtil2.tokenize(vendor.getKeyFormat(), "^");
				StringBuffer sb  = new StringBuffer();
				sb.append(vendorName.toUpperCase());
				sb.append(params.get("user").toString());
				String[] keys = GetItemKeys();
				for(int i=0; i<keyItems.length; i++){
					keyItems[i] = StringUtil2.stripBraces(keyItems[i]);
					for(int j=0; j<keys.length; j++){
						if(keyItems[i].equals(keys[j])){
							sb.append("^" + GetItemValue(keys[j]));
						}
					}
				}
				result = oz.framework.db.VendorUtil.replaceKey(sb.toString(), params);
			}
			else{
				log.error("Vendor is not set.");
			}
			return result;
		}catch(Exception e){
			log.error(e.getMessage());
			return "";	
		}
	}		
	
	/**
	 * Returns a snapshot of the param names; the order follows the HashMap and is not fixed.
	 */
	public String[] GetItemKeys(){
		Set set = params.keySet();		
		return (String[])set.toArray(new String[0]);
	}
	public String GetItemValue(String key){
		return (String)params.get(key);
	}
}
