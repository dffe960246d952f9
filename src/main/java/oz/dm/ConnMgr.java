/*
 * Opens and closes JDBC connections wrapped as OZConnection, describing each one with a
 * ConnectionPoolInfo built either from a properties-file entry (getConnectionByAlias) or from a
 * caret-separated key string (getConnection). Both paths load the vendor table from
 * ResourceManager on first use, store the built info in the shared connectionPoolInfo field and
 * pass it to openConnection. openConnection loads the driver, connects, applies auto-commit and
 * runs the init SQL. The free methods run the stored info's close SQL, close the underlying
 * connection and clear the field, so one instance holds only the settings of the most recently
 * opened connection.
 */
package oz.dm;

import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZStringTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import oz.dm.meta.DBConnectionManager;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.ConnectionPoolLoader;
import oz.framework.db.OZConnection;
import oz.framework.db.Vendor;
import oz.framework.db.VendorUtil;
import oz.framework.log.OZLogManager;
import oz.server.OrderedProperties;
import oz.server.ResourceManager;
import oz.util.AppenderLoader;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class ConnMgr implements DBConnectionManager {
    
    protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ ".ConnMngr");

    /**
     * Vendor definitions keyed by upper-case vendor name; loaded lazily by both connection methods
     * and kept afterwards.
     */
    private HashMap vendors = null;
    
    /**
     * The close SQL comes from the field set by the last open, not from conn itself. A failing
     * close SQL is logged and the connection is still closed in finally; the field is cleared only
     * when that close succeeds.
     */
    public void freeConnection(String key, OZConnection conn)
    {
        try
        {
            if(this.connectionPoolInfo!=null)
	    if (this.connectionPoolInfo.getCloseSqls() != null &&
		!"".equals(this.connectionPoolInfo.getCloseSqls())) {
		cat.debug("Close sql : " + this.connectionPoolInfo.getCloseSqls());
		Statement stmt = conn.createStatement();
		stmt.execute(this.connectionPoolInfo.getCloseSqls());
		stmt.close();
	    }
        }
        catch(SQLException e)
        {
            cat.warn("Fail to closeSqls", e);
        }
        
        finally
        {
            cat.info("free connection by key : '" + key + "'");
            try{
                conn.getConnection().close();
                this.connectionPoolInfo = null;
            }
            catch(SQLException e){
                cat.warn("Fail to free DBMS connection",e);
            }
        }
    }
    
    /**
     * Same steps as freeConnection; only the log text differs.
     */
    public void freeConnectionByAlias(String alias, OZConnection conn)
    {
        try
        {
            if(this.connectionPoolInfo!=null)
	    if (this.connectionPoolInfo.getCloseSqls() != null &&
		!"".equals(this.connectionPoolInfo.getCloseSqls())) {
		cat.debug("Close sql : " + this.connectionPoolInfo.getCloseSqls());
		Statement stmt = conn.createStatement();
		stmt.execute(this.connectionPoolInfo.getCloseSqls());
		stmt.close();
	    }
        }
        catch(SQLException e)
        {
            cat.warn("Fail to free DBMS connection",e);
        }
        finally
        {
            cat.info("free connection by alias : '" + alias + "'");
            try{
                conn.getConnection().close();
                this.connectionPoolInfo = null;
            }
            catch(SQLException e){
                cat.warn("Fail to free DBMS connection",e);
            }
        }
    }

    
    public OZConnection getConnectionByAlias(String alias)
    throws IOException {
        return getConnectionByAlias(alias, "db.properties");
    }

    /**
     * A relative filename resolves against the working directory; the input stream is closed on
     * both success and failure before the entries are scanned.
     */
    public OZConnection getConnectionByAlias(String alias, String filename)
    throws IOException {

	OrderedProperties prop = new OrderedProperties();

	InputStream is = null;
	try
	{
            File f = new File(filename);
            is = new FileInputStream(f.getAbsolutePath());
	    prop.load(is);
            is.close();
	}
	catch(IOException e)
	{
	    if(is != null) is.close();
	    throw e;
	}

	try {
	    if (vendors == null)
		vendors = ResourceManager.getInstance().getOZDBConfigManager().getVendors();
	} catch (Exception e) {
	    throw new IOException(e.getMessage());
	}

	// Copies every property into an OZAttributeList so that split can group entries by namespace;
	// the group whose namespace equals alias supplies the vendor name.
	OZAttributeList vendor = new OZAttributeList();
	
	int i = 0, size;
	String entry = null;
	
	Vector vec = prop.getKeys();
	for (i = 0; i < vec.size(); i++) {
	    entry = vec.elementAt(i).toString();
	    vendor.put(entry, prop.get(entry));
	}

	OZAttributeList[] ztt = vendor.split();
	
	try {
	    for (i = 0, size = ztt.length; i < size; i++) {
		 if (alias.equals(ztt[i].getNamespace())) {
		    String vendorName = ztt[i].get("vendor");
		    String pwd = ztt[i].get("password");
		    
		    // Lookup uses the upper-cased name, so "abc" and "ABC" find the same vendor entry.
		    Vendor v = (Vendor)vendors.get(vendorName.toUpperCase());
		    if (v == null)
			throw new IOException("Not supported vendor name : " + vendorName);

		    // The info is stored in the field before opening, so it stays set even if
		    // openConnection throws.
		    connectionPoolInfo = ConnectionPoolLoader.loadConnectionPoolInfo(vendorName, alias, prop, v);
		    return openConnection(connectionPoolInfo);
		 }
	    }
	} catch (SQLException e) {
	    throw new IOException("Failed to get connection; " + e.getMessage());
	}
		
	// Reached only when no namespace matched alias.
	throw new IOException("There's no such an alias in the file; " + filename);
    }
    
    public ConnectionPoolInfo getConnectionPoolInfo() {
    	return this.connectionPoolInfo;
    }
    private ConnectionPoolInfo connectionPoolInfo;
    
    /**
     * A failure after connect closes the half-opened connection and is rethrown as a SQLException
     * carrying only the original message. Auto-commit changes only for "true" or "false" in any
     * case; other values keep the driver's setting.
     */
    private OZConnection openConnection(ConnectionPoolInfo cpi) throws SQLException {
	cat.info(" get connection by key : '" + cpi.getKey() + "'");

	Object[] obj = new Object[2];
	obj[0] = null;
	obj[1] = new String("");
	java.sql.Connection con = null;

	try {	    
	    con = loadDriver(cpi.getDriver()).connect(cpi.getURL(), cpi.getProperties());
	    if (con == null) {
		throw new SQLException("conneciton is null.");
	    }
	    if (cpi.getAutoCommit().equalsIgnoreCase("true")) {
		con.setAutoCommit(true);
	    } else if (cpi.getAutoCommit().equalsIgnoreCase("false")) {
		con.setAutoCommit(false);
	    }
	    
	    if (cpi.getInitSqls() != null &&
		!"".equals(cpi.getInitSqls())) {
		cat.debug("Init sql : " + cpi.getInitSqls());
		java.sql.Statement stmt = con.createStatement();
		stmt.execute(cpi.getInitSqls());
		stmt.close();
	    }

	    obj[0] = con;
	    OZConnection result = new OZConnection(con, "");
	    // loadDriver updates driverTraceEnabled only when its condition holds, so the value can
	    // carry over from an earlier call.
	    result.setIsBytes(driverTraceEnabled);
	
	    return result;
	} catch (Exception e) {
	    if (con != null) {
		try {
		    con.close();
		} catch (SQLException ce) {
		    cat.warn("Fail to free DBMS connection", ce);
		}
	    }
	    throw new SQLException(e.getMessage());
	}
    }

    /**
     * keyName is split on "^" and walked beside the vendor's key format, also split on "^". The
     * first key token is the vendor, the second the user, and each later token is a value keyed by
     * the format token in the same position after StringUtil2.stripBraces. E.g. "V^u^a^b" gives
     * vendor V and user u, and pairs a with the third format token and b with the fourth.
     */
    public OZConnection getConnection(String keyName, String pwd)
    throws SQLException
    {

        OZStringTokenizer st = new OZStringTokenizer(keyName, "^");
        String vendorName = st.nextToken();

	try {
	    if (vendors == null) {
		vendors = ResourceManager.getInstance().getOZDBConfigManager().getVendors();
	    }
	} catch (Exception e) {
	    throw new SQLException(e.getMessage());
	}
	
	Vendor vendor = (Vendor)vendors.get(vendorName.toUpperCase());
	if (vendor == null) {
	    throw new SQLException("Not supported vendor name : " + vendorName);
	}
	
	String f = vendor.getKeyFormat();
	OZStringTokenizer fst = new OZStringTokenizer(f, "^");
	fst.nextToken();
	String name = st.nextToken();
	fst.nextToken();
	HashMap v = new HashMap();
	while (st.hasMoreTokens()) {
	    String key = StringUtil2.stripBraces(fst.nextToken());
	    String value = st.nextToken();
	    // A null token is stored as an empty string.
	    if (value == null) value = "";
            v.put(key, value);
	}
        
	connectionPoolInfo = new ConnectionPoolInfo();
	connectionPoolInfo.setVendor(vendorName);
	// user and password are put after the parsed tokens, so they replace any keys of the same name
	// taken from keyName.
	v.put("user", name);
	v.put("password", pwd);
	connectionPoolInfo.setItems(v);
	connectionPoolInfo.setProperties(VendorUtil.makeProperties(vendor.getItems(), v));

	String driver = vendor.getDriverFormat();
	String url = vendor.getURLFormat();	

	// Driver class and URL come from the vendor's templates, with keys from v filled in by
	// VendorUtil.replaceKey.
	connectionPoolInfo.setDriver(VendorUtil.replaceKey(driver, v));
	connectionPoolInfo.setURL(VendorUtil.replaceKey(url, v));
	connectionPoolInfo.setKey(keyName);
	
	return openConnection(connectionPoolInfo);
    }
    
    private boolean driverTraceEnabled = false;
    /**
     * Creates the driver through its no-argument constructor. Before that, driverTraceEnabled is
     * updated when AppenderLoader.AFTER_JAVA_15 holds and the class name equals AppenderLoader's
     * driver class constant, ignoring case.
     */
    private final Driver loadDriver(String driverClassName)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException{
      if (AppenderLoader.AFTER_JAVA_15 && driverClassName.equalsIgnoreCase(AppenderLoader.ORACLE_DRIVER_CLASS))
          driverTraceEnabled = AppenderLoader.isOjdbcJar(this,AppenderLoader.ORACLE_DRIVER_CLASS);
          
      return (Driver) Class.forName(driverClassName).newInstance();
    }

    /**
     * Manual entry point: opens one connection from a hard-coded key and password and prints the
     * stack trace of any failure.
     */
    public static void main(String args[]) 
    {
      try{
	new ConnMgr().getConnection(
	    "User-Defined:scott:oracle.jdbc.driver.OracleDriver:jdbc:oracle:thin:@203.0.113.10:1521"
		    ,"PASSWORD");
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    
}
