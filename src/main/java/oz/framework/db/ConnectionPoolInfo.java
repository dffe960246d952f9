/*
 * Carries the settings of one database connection pool and moves them over the OZ data streams as
 * a single attribute list. read pulls the known keys into typed fields and keeps every other
 * attribute in items. It then looks up the vendor in the server's OZDBConfigManager and fills
 * driver, URL, connection properties and key by substituting items into that vendor's templates.
 * write puts the typed fields back as strings, adds items and writes the list. url, driver and
 * properties are not written, so the reader rebuilds them, and autoCommit is not carried at all.
 */
package oz.framework.db;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.ResourceManager;
import oz.util.OZAttributeList;

public class ConnectionPoolInfo implements Serializable
{
	private String alias;

	private String vendor;

	private String driver;

	private String url;

	/**
	 * read first sets this from the key attribute, then replaces it with the vendor's key template
	 * once the vendor lookup succeeds.
	 */
	private String key;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	/**
	 * Holds every attribute that read does not map to a field, keyed by attribute name. write
	 * casts each value to String, so entries supplied through setItems must hold strings.
	 */
	private HashMap items =  new HashMap();

	public HashMap getItems() {
		return items;
	}

	public void setItems(HashMap items) {
		this.items = items;
	}

	private int initConns = 0;

	public int getInitConns() {
		return initConns;
	}

	public void setInitConns(int initConns) {
		this.initConns = initConns;
	}

	/**
	 * These defaults hold only until read, which parses maxconns, timeout and initconns with no
	 * fallback.
	 */
	private int maxConns = 5;

	public int getMaxConns() {
		return maxConns;
	}

	public void setMaxConns(int maxConns) {
		this.maxConns = maxConns;
	}

	private int timeout = 5;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private boolean doConnectionCheck = false;

	public boolean getDoConnectionCheck() {
		return doConnectionCheck;
	}

	public void setDoConnectionCheck(boolean val) {
		doConnectionCheck = val;
	}

	private String testQueryString = "";

	public String getTestQueryString() {
		return testQueryString;
	}

	public void setTestQueryString(String testQueryString) {
		this.testQueryString = testQueryString;
	}
	
	/**
	 * Neither read nor write touches this value, so only setAutoCommit sets it.
	 */
	private String autoCommit = "";
	
	public String getAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(String autoCommit) {
		this.autoCommit = autoCommit;
	}	
	
	private String initSqls = "";
	
	public String getInitSqls() {
		return initSqls;
	}

	public void setInitSqls(String initSqls) {
		this.initSqls = initSqls;
	}


	private String closeSqls = "";
	
	public String getCloseSqls() {
		return closeSqls;
	}

	public void setCloseSqls(String closeSqls) {
		this.closeSqls = closeSqls;
	}
	
	private String sessionQuery ="";
	/**
	 * read builds this from the vendor's item templates; it stays unchanged when the vendor lookup
	 * fails.
	 */
	private Properties properties ;
	public String getSessionQuery() {
		return sessionQuery;
	}

	public void setSessionQuery(String querystmt) {
		this.sessionQuery = querystmt;
	}
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties prop) {
		properties = prop;
	}


	private String encodeCharSet = "";

	public String getEncodeCharSet() {
		return encodeCharSet;
	}

	public void setEncodeCharSet(String encodeCharSet) {
		this.encodeCharSet = encodeCharSet;
	}

	private String decodeCharSet = "";

	public String getDecodeCharSet() {
		return decodeCharSet;
	}

	public void setDecodeCharSet(String decodeCharSet) {
		this.decodeCharSet = decodeCharSet;
	}
	
	private int fetchRow = 0;
	
	public int getFetchRow() {
		return this.fetchRow;
	}

	public void setFetchRow(int row) {
		this.fetchRow = row;
	}
	
	private int doConnectionCheckMinTime = 0;
	public int getDoConnectionCheckMinTime() {
		return this.doConnectionCheckMinTime;
	}
	public void setDoConnectionCheckMinTime(int min_time) {
		this.doConnectionCheckMinTime = min_time;
	}

	private int doConnectionCheckMaxTime = 0;
	public int getDoConnectionCheckMaxTime() {
		return this.doConnectionCheckMaxTime;
	}
	public void setDoConnectionCheckMaxTime(int max_time) {
		this.doConnectionCheckMaxTime = max_time;
	}

	private int queryTimeout = 0;
	public int getQueryTimeout() {
		return this.queryTimeout;
	}
	public void setQueryTimeout(int timeout) {
		this.queryTimeout = timeout;
	}

	private boolean ignoreQueryError = false;
	public boolean getIgnoreQueryError() {
		return this.ignoreQueryError;
	}
	public void setIgnoreQueryError(boolean val) {
		this.ignoreQueryError = val;
	}
	

	public void read(OZDataInputStream in) throws IOException
	{
		OZAttributeList attrs = new OZAttributeList();

		attrs.read(in);

		this.alias = getAttribute(attrs, "alias");
		this.vendor = getAttribute(attrs, "vendor");
		this.key = getAttribute(attrs, "key");
		// getAttribute turns a missing value into an empty string, so an absent flag reads as
		// false rather than failing.
		this.doConnectionCheck = getAttribute(attrs, "doConnectionCheck").equalsIgnoreCase("true");
		this.testQueryString = getAttribute(attrs, "testQueryString");
		// These three have no fallback: a missing or non-numeric value throws
		// NumberFormatException out of read.
		this.maxConns = Integer.parseInt(getAttribute(attrs, "maxconns"));
		this.timeout = Integer.parseInt(getAttribute(attrs, "timeout"));
		this.initConns = Integer.parseInt(getAttribute(attrs, "initconns"));
		this.initSqls = getAttribute(attrs,  "initSqls");
		this.closeSqls= getAttribute(attrs,  "closeSqls");
		this.sessionQuery= getAttribute(attrs,  "sessionQuery");

		this.encodeCharSet = getAttribute(attrs, "encodecharset");
		this.decodeCharSet = getAttribute(attrs, "decodecharset");

		try {
			String f1 = getAttribute(attrs, "fetchrow");
			String f2 = getAttribute(attrs, "fetchsize");

			// fetchrow wins over fetchsize. For example, an empty fetchrow with fetchsize 100
			// gives 100, both empty gives 0, and any parse failure also gives 0.
			String f = ((f1==null || "".equals(f1)) ? ((f2==null||"".equals(f2)) ? "0" : f2) : f1);
			this.fetchRow = Integer.parseInt(f);
		} catch(Exception e) {
			this.fetchRow = 0;
		}

		try {
			String f2 = getAttribute(attrs, "querytimeout");
			String f = ((f2==null||"".equals(f2)) ? "0" : f2);
			this.queryTimeout = Integer.parseInt(f);
		} catch(Exception e) {
			this.queryTimeout = 0;
		}

		String ctt1 = getAttribute(attrs, "doConnectionCheckMinTime");
		ctt1 = ((ctt1==null||"".equals(ctt1)) ? "0" : ctt1);
		try {
			this.doConnectionCheckMinTime = Integer.parseInt(ctt1);
		} catch (Exception e) {
			this.doConnectionCheckMinTime = 0;
		}
		String ctt2 = getAttribute(attrs, "doConnectionCheckMaxTime");
		ctt2 = ((ctt2==null||"".equals(ctt2)) ? "0" : ctt2);
		try {
			this.doConnectionCheckMaxTime = Integer.parseInt(ctt2);
		} catch (Exception e) {
			this.doConnectionCheckMaxTime = 0;
		}

		this.ignoreQueryError = getAttribute(attrs, "ignoreQueryError").equalsIgnoreCase("true");

		// Known keys are removed so that only the remaining ones reach items. fetchsize is not in
		// this list, so it also lands in items.
		attrs.remove("alias");
		attrs.remove("vendor");
		attrs.remove("key");
		attrs.remove("doConnectionCheck");
		attrs.remove("testQueryString");
		attrs.remove("maxconns");
		attrs.remove("timeout");
		attrs.remove("initconns");
		attrs.remove("initSqls");
		attrs.remove("closeSqls");
		attrs.remove("sessionQuery");
		attrs.remove("encodecharset");
		attrs.remove("decodecharset");
		attrs.remove("doConnectionCheckMinTime");
		attrs.remove("doConnectionCheckMaxTime");
		attrs.remove("fetchrow");
		attrs.remove("querytimeout");
		attrs.remove("ignoreQueryError");

		int cnt = attrs.size();
		String name = null;
		String value = null;
		// items keeps its earlier entries and gains these, so a second read on the same object
		// merges rather than replaces.
		for( int i =0; i< cnt; i++)
		{
			name = attrs.getKey(i);
			value = getAttribute(attrs, name);
			items.put(name, value);
		}

		// Any failure in this block, such as an empty or unconfigured vendor name, is swallowed,
		// and read still returns normally.
		try {
			Vendor vend = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendor.toUpperCase());
			// url briefly holds the raw format. If a later step throws, it keeps that value, and
			// driver, properties and key keep whatever they held before.
			this.url = vend.getURLFormat();
			HashMap map = new HashMap();
			Iterator it = this.items.keySet().iterator();
			while (it.hasNext()) {
				// Values are copied as strings into a separate map that feeds the placeholder
				// substitution; this local key hides the field of the same name.
				String key = (String)it.next();
				map.put(key,this.items.get(key).toString());
			}

			setDriver( VendorUtil.replaceKey(vend.getDriverFormat(), map) );
			setURL( VendorUtil.replaceKey(this.url,map) );

			setProperties( VendorUtil.makeProperties(vend.getItems(), map) );
			setKey( VendorUtil.replaceKey(vend.getKeyFormat(),map ) );
		} catch(Exception ignore) { }
	}

	/**
	 * Writes every typed field as a string under the keys that read looks for, so write followed
	 * by read restores them. fetchrow is written; fetchsize never is.
	 */
	public void write(OZDataOutputStream out) throws IOException
	{
		OZAttributeList attrs = new OZAttributeList();

		attrs.put("alias", this.alias);
		attrs.put("vendor", this.vendor);
		attrs.put("key", this.key);
		attrs.put("doConnectionCheck", (this.doConnectionCheck ? "true" : "false"));
		attrs.put("testQueryString", this.testQueryString);
		attrs.put("maxconns", Integer.toString(this.maxConns));
		attrs.put("timeout", Integer.toString(this.timeout));
		attrs.put("initconns", Integer.toString(this.initConns));
		attrs.put("initSqls", this.initSqls);
		attrs.put("closeSqls", this.closeSqls);
		attrs.put("sessionQuery", this.sessionQuery);
		attrs.put("encodecharset", this.encodeCharSet);
		attrs.put("decodecharset", this.decodeCharSet);
		attrs.put("fetchrow", Integer.toString(this.fetchRow));
		attrs.put("doConnectionCheckMinTime", Integer.toString(this.doConnectionCheckMinTime));
		attrs.put("doConnectionCheckMaxTime", Integer.toString(this.doConnectionCheckMaxTime));
		attrs.put("querytimeout", Integer.toString(this.queryTimeout));
		attrs.put("ignoreQueryError", (this.ignoreQueryError ? "true" : "false"));

		String name = null;
		Iterator it = this.items.keySet().iterator();
		for( ; it.hasNext(); ) {
			name = (String)it.next();
			attrs.put(name, (String)this.items.get(name));
		}

		attrs.write(out);
	}

   	/**
   	 * Returns the trimmed value, or an empty string when the key is absent, so callers never see
   	 * null.
   	 */
   	private String getAttribute(OZAttributeList attrs, String key)
   	{
   		String v = attrs.get(key);
   		return (v == null) ? "" : v.trim();
   	}

}
