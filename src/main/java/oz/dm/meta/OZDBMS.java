/*
 * Describes one database connection of a data module and manages its pooled connection. setAttr
 * turns XML attributes into the vendor, credentials, options and a map of driver items. init then
 * takes an OZConnection from the module's connection manager, either by a key built from the
 * vendor's key format or by a pool alias, adopts pool-level settings and runs the pre-queries.
 * getDACConnection, commit, rollback and the charset helpers all share that one connection.
 * commit, rollback and free each hand it back to the pool and clear it, so init must run again
 * before the next use.
 */
package oz.dm.meta;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.db.Auth;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.OZConnection;
import oz.framework.db.Vendor;
import oz.framework.db.VendorUtil;
import oz.framework.policy.ExceptionFactory;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.udd.IRDBDelegate;
import oz.util.StringUtil2;

/**
 * <P>한개의 서버에 접속하는 DBMS 단위를 나타낸다.
 */
public class OZDBMS extends OZAbstractDataStore {

	/**
	 * Older attribute names that setAttr renames to the item keys used now, such as DBSERVERIP to
	 * serverAddress, for every target except OZDBSTORE.
	 */
	public static final String OLD_DATASOURCENAME = "DATASOURCENAME";
	public static final String OLD_DBSERVERIP     = "DBSERVERIP";
	public static final String OLD_DBSERVERPORT   = "DBSERVERPORT";
	public static final String OLD_SERVERNAME     = "SERVERNAME";
	public static final String OLD_DBNAME         = "DBNAME";
	public static final String OLD_JDBCNAME       = "JDBCNAME";
	public static final String OLD_JDBCURL        = "JDBCURL";

	private String vendorName;
	private String username;
	private String password;
	/**
	 * Driver items (dsn, serverAddress, portNo, sid, ...) taken from attributes not handled by
	 * name; getKey reads them, and init replaces the whole map with the pool's items when pool
	 * info is present.
	 */
	private HashMap items;
	private boolean useAlias = false;
	private String poolAlias;
	private String aliasFileName;
	/**
	 * Pool key resolved by init, from getKey or from poolAlias; releaseConnection frees the
	 * connection under this same key.
	 */
	private String connectionKey;
	private String encodeCharSet;
	private String decodeCharSet;
	private int fetchRow = 0;
	private boolean autoCommit;
	/**
	 * Filled through addPreQuery/addPostQuery; init initializes both lists but executes only the
	 * pre-queries, while free executes the post-queries.
	 */
	private Vector preQueries  = new Vector();
	private Vector postQueries = new Vector();
	/**
	 * Null until init succeeds and set back to null by releaseConnection; commit and rollback
	 * throw 10102008 while it is null.
	 */
	protected OZConnection oz_conn;
	private String targetDb;
	private boolean useParam = false;
	private int queryTimeout = 0;
	private boolean ignoreQueryError = false;
	/**
	 * Set by init when the connection's class name does not start with com.tandem; stringToStore
	 * converts only when this is true.
	 */
	private boolean notTandem  = false;

	/**
	 * The target name doubles as the vendor name, except for OZDBSTORE, whose vendor comes from
	 * the VENDOR attribute instead.
	 */
	public OZDBMS(String tDb) {
		targetDb = tDb;
		cat.debug("TargetDB=" + targetDb);
		if(!"OZDBSTORE".equals(targetDb))
			setVendorName(tDb);
		items = new HashMap();
	}

	public String getKey() {
		try {
			Vendor vendor = ResourceManager.getInstance().getOZDBConfigManager().getVendor(getVendorName().toUpperCase());
			if(vendor != null) {
				String keyFormat = vendor.getKeyFormat();
				String[] formats = StringUtil2.tokenize(keyFormat, "^");
				StringBuffer result = new StringBuffer();
				result.append(getVendorName().toUpperCase() + "^");
				result.append(getUsername());
				String[] keys = getItemKeys();
				for(int i=0; i<formats.length; i++) {
					// Format tokens may be wrapped in braces; they are stripped so they can match
					// item keys, and tokens with no matching item add nothing.
					formats[i] = StringUtil2.stripBraces(formats[i]);
					for(int j=0; j<keys.length; j++)
						if(formats[i].equals(keys[j]))
							result.append("^" + getItemValue(keys[j]));
				}

				// Any remaining placeholders are substituted from the items map before the key is
				// returned.
				return VendorUtil.replaceKey(result.toString(), items);
			} else {
				cat.error("Vendor is not set.");
				// An unknown vendor and any exception both yield an empty key rather than an
				// error.
				return "";
			}
		} catch(Exception fe) {
			cat.error(fe.getMessage());
			return "";
		}
	}

	final public void addPreQuery(OZPreQuery oq) { preQueries.addElement(oq); }

	final public void addPostQuery(OZPostQuery oq) { postQueries.addElement(oq); }

	@Override
	public int getJavaScriptEventID() { return 2001; }

	public String getVendorName() { return vendorName; }

	public void setVendorName(String vendor) { vendorName = vendor; }

	public String getUsername() { return username; }

	public void setUsername(String username) { this.username = username; }

	public String getPassword() { return password; }

	public void setPassword(String password) { this.password = password; }

	public int getItemCount() { return items.size(); }

	public String[] getItemKeys() { return (String[])items.keySet().toArray(new String[0]); }

	public String getItemValue(String key) { return (String)items.get(key); }

	public void putItemValue(String key, String value) { items.put(key, value); }

	public boolean getUseAlias() {
		return useAlias;
	}

	public void setUseAlias(boolean useAlias) {
		this.useAlias = useAlias;
	}

	/**
	 * Returns the key chosen by init, not the value stored by setPoolAlias, so it is null before
	 * init.
	 */
	public String getPoolAlias() {
		return connectionKey;
	}

	public void setPoolAlias(String poolAlias) {
		this.poolAlias = poolAlias;
	}

	public String getAliasFileName() {
		return aliasFileName;
	}

	public void setAliasFileName(String aliasFileName) {
		this.aliasFileName = aliasFileName;
	}

	public String getEncodeSet() { return encodeCharSet; }

	public void setEncodeSet(String value) { encodeCharSet = value; }

	public String getDecodeSet() { return decodeCharSet; }

	public void setDecodeSet(String value) { decodeCharSet = value; }

	public boolean getAutoCommit() { return autoCommit; }

	public void setAutoCommit(boolean auto) { autoCommit = auto; }

	/**
	 * SELECT 실행시 가져올 row의 수를 준다.
	 * @return	가져올 row의 수
	 */
	public int getFetchRow() { return fetchRow; }

	/**
	 * SELECT 실행시 가져올 row의 수를 설정한다.
	 * @param rows	가져올 row의 수
	 */
	public void setFetchRow(int rows){ this.fetchRow = rows; }

	public final Connection getDBConnection() { return oz_conn.getConnection(); }

	@Override
	public String getDBSessionID() { return oz_conn.getSessionID(); }

	public boolean getUseParam() { return useParam; }

	public void setUseParam(boolean value) { useParam = value; }

	public int getQueryTimeout(){ return queryTimeout; }

	public void setQueryTimeout(int value){ queryTimeout = value; }

	public boolean getIgnoreQueryError(){ return ignoreQueryError; }

	public void setIgnoreQueryError(boolean value){ ignoreQueryError = value; }

	/**
	 * A VENDOR attribute is ignored when the constructor already set the vendor. A missing
	 * AUTOCOMMIT or USEPARAM value counts as true, while a missing USEALIAS value counts as false.
	 */
	@Override
	public void setAttr(AttributeList attrs) {
		super.setAttr(attrs);
		String name;
		int count = attrs.getLength();
		for (int i = 0; i < count; i++) {
			name = attrs.getName(i);
			if (name.equals("NAME") || name.equals("INCLUDE"))
				;
			else if (name.equals("VENDOR")) {
				if(vendorName == null)
					vendorName = trimOrNull(attrs.getValue(i));
			} else if (name.equals("USERNAME"))
				username = trimOrNull(attrs.getValue(i));
			else if (name.equals("PASSWORD"))
				password = trimOrNull(attrs.getValue(i));
			else if (name.equals("USEALIAS"))
				useAlias = parseTrue(attrs.getValue(i));
			else if (name.equals("POOLALIAS"))
				poolAlias = trimOrNull(attrs.getValue(i));
			else if (name.equals("ALIASFILENAME"))
				aliasFileName = attrs.getValue(i);
			else if (name.equals("ENCODECHARSET"))
				encodeCharSet = trimOrNull(attrs.getValue(i));
			else if (name.equals("DECODECHARSET"))
				decodeCharSet = trimOrNull(attrs.getValue(i));
			else if (name.equals("AUTOCOMMIT")) {
				String val = attrs.getValue(i);
				autoCommit = (val == null || val.equalsIgnoreCase("TRUE")? true : false);
			} else if (name.equals("USEPARAM")) {
				String val = trimOrNull(attrs.getValue(i));
				useParam = (val == null || val.equalsIgnoreCase("TRUE")? true : false);
			} else {
				// For OZDBSTORE unknown attributes are kept verbatim; for other targets the legacy
				// names are renamed by a case-insensitive match first.
				if("OZDBSTORE".equals(targetDb)) {
					items.put(name, attrs.getValue(i));
				} else {
					if(name.equalsIgnoreCase(OLD_DATASOURCENAME)) name = "dsn";
					else if(name.equalsIgnoreCase(OLD_DBSERVERIP)) name = "serverAddress";
					else if(name.equalsIgnoreCase(OLD_DBSERVERPORT)) name = "portNo";
					else if(name.equalsIgnoreCase(OLD_SERVERNAME)) name = "sid";
					else if(name.equalsIgnoreCase(OLD_DBNAME)) name = "dbName";
					else if(name.equalsIgnoreCase(OLD_JDBCNAME)) name = "driver";
					else if(name.equalsIgnoreCase(OLD_JDBCURL)) name = "url";
					items.put(name, attrs.getValue(i));
				}
			}
		}

		// Unless parameters are used, text after the marker "encripted_" (10 characters) is
		// decoded with Auth. For example, "encripted_ABC" passes "ABC" to Auth.decode.
		if(!useParam && password != null && password.indexOf("encripted_") >= 0)
			password = Auth.decode(password.substring(password.indexOf("encripted_")+10));
	}

	private String trimOrNull(String str) {
		return (str != null ? str.trim() : str);
	}

	private boolean parseTrue(String str) {
		return (str == null ? false : str.equalsIgnoreCase("TRUE"));
	}

	/**
	 * Steps run in order: get the connection, optionally set auto-commit, adopt pool charsets and
	 * limits, count the alias use, check for a null connection, detect Tandem, initialize all
	 * queries, then execute the pre-queries. The key, password and alias file go through realKey
	 * first, so they may contain data-module parameters.
	 */
	public final void init() throws OZBindException {
		try {
			if(!useAlias) {
				connectionKey = realKey(getKey());
				oz_conn = module.getDBConnMgr().getConnection(connectionKey, realKey(password));
			} else {
				if(useAlias || (poolAlias != null && !poolAlias.equals(""))) {
					connectionKey = realKey(poolAlias);
					if(aliasFileName != null)
						if(OZServer.isBareStandAlone)
							oz_conn = module.getDBConnMgr().getConnectionByAlias(connectionKey, StringUtil2.resolvePath(realKey(aliasFileName)));
						else
							oz_conn = module.getDBConnMgr().getConnectionByAlias(connectionKey, realKey(aliasFileName));
					else
						oz_conn = module.getDBConnMgr().getConnectionByAlias(connectionKey);

					ConnectionPoolInfo poolInfo;
					// A pool's own vendor, user, password and items override what setAttr read, so
					// a later getKey reflects the pool.
					if((poolInfo = module.getDBConnMgr().getConnectionPoolInfo()) != null) {
						setVendorName(poolInfo.getVendor());
						setUsername(poolInfo.getProperties().getProperty("user"));
						setPassword(poolInfo.getProperties().getProperty("password"));
						items = poolInfo.getItems();
					}
				} else
					throw new Exception("There is no poolAlias Name.");
			}

			// fetch type 이 -1 이면 connection 의 autocommit 을 설정한다.
			if(getDataModule().getFetchType() == -1) {
				// Auto-commit is forced only for fetch type -1; otherwise the pool's setting is
				// left as it is.
				if(oz_conn != null) {
					try {
						cat.debug("dac connection auto commit:" + autoCommit);
						oz_conn.getConnection().setAutoCommit(autoCommit);
					} catch(SQLException ex) {
						throw new OZBindException(ex.getErrorCode() + " : " + ex.getSQLState());
					}
				}
			}

			ConnectionPoolInfo info = module.getDBConnMgr().getConnectionPoolInfo();
			// When both charsets are equal ignoring case, the pool's charsets replace them.
			if(encodeCharSet != null && oz_conn != null) {
				if(encodeCharSet.equalsIgnoreCase(decodeCharSet) && info != null) {
					String encode = info.getEncodeCharSet().trim();
					String decode = info.getDecodeCharSet().trim();
					if(decode != null) {
						encodeCharSet = encode;
						decodeCharSet = decode;
					}
				}
			}

			if(info != null) {
				String alias = info.getAlias();

				// Counts how many times each pool alias is used in the data module; for example,
				// an alias already at 1 becomes 2, and a new map starts it at 1.
				HashMap ds = getDataModule().getDBConns();

				if(ds == null) {
					ds = new HashMap();
					ds.put(alias, new Integer(1));
				} else {
					int dscnt = 0;

					if(ds.containsKey(alias))
						dscnt = ((Integer)ds.get(alias)).intValue();
					ds.put(alias, new Integer(dscnt+1));
				}
				getDataModule().setDBConns(ds);

				// Pool values replace local ones only when positive, or true for ignoreQueryError,
				// so zero or false in the pool keeps the attribute value.
				if(info.getFetchRow() > 0)
					setFetchRow(info.getFetchRow());

				if(info.getQueryTimeout() > 0)
					setQueryTimeout(info.getQueryTimeout());

				if(info.getIgnoreQueryError())
					setIgnoreQueryError(true);
			}
		} catch(IOException ioe) {
			// Failures are logged and mapped to bind exceptions: 10102001 for I/O, 10102002 for
			// SQL and 10102003 for anything else.
			cat.error("", ioe);
			throw ExceptionFactory.createBindException(10102001, getName(), ioe.toString());
		} catch(SQLException se) {
			String err = "Fail to get a database connection. ";
			cat.error(Helper.msg(10102002, getDataModule().getODIFilename(), getName(), err), se);
			throw ExceptionFactory.createBindException(10102002, getName(), err + se.toString());
		} catch(Exception e) {
			cat.error("", e);
			throw ExceptionFactory.createBindException(10102003, getName(), e.toString());
		}

		// The manager can return null without throwing, for example when no pool has this key;
		// this is reported as 10102002 with the key.
		if(oz_conn == null) {
			String err = "Can't find the connection '" + connectionKey + "' in the connection pool.";
			cat.error(Helper.msg(10102002, getDataModule().getODIFilename(), getName(), err));
			cat.error(Helper.msg(10102002, "Pool name is '" + connectionKey + "'"));
			throw ExceptionFactory.createBindException(10102002, getName(), err);
		}

		if(oz_conn.getConnection().getClass().getName().toLowerCase().startsWith("com.tandem") == false)
			notTandem = true;

		// All pre- and post-queries are initialized before any pre-query runs.
		Enumeration prequery = preQueries.elements();
		while(prequery.hasMoreElements())
			((OZPreQuery)prequery.nextElement()).init();

		Enumeration postquery = postQueries.elements();
		while(postquery.hasMoreElements())
			((OZPostQuery)postquery.nextElement()).init();

		prequery = preQueries.elements();
		while(prequery.hasMoreElements())
			((OZPreQuery)prequery.nextElement()).execute();
	}

	/**
	 * Post-query failures are only logged, and the finally block still returns the connection.
	 */
	public final void free() {
		try {
			Enumeration postquery = postQueries.elements();
			while(postquery.hasMoreElements())
				((OZPostQuery)postquery.nextElement()).execute();
		} catch(OZBindException e) {
			//log warn
			cat.warn("<" + getName() + "> Can't execute postQuery.", e);
		} finally {
			releaseConnection();
		}
	}

	/**
	 * Resolves parameter references in a key string against the data module, using this store's
	 * name.
	 */
	public final String realKey(String key) throws OZBindException {
		_ParamterHandler param;
		param = new _ParamterHandler(getName());
		param.setup(getDataModule(), key);
		return param.getParsedString();
	}

	/**
	 * Frees the connection under connectionKey by the same route init used, either alias or key.
	 * Every error is swallowed, and the field is always cleared.
	 */
	private void releaseConnection() {
		if(oz_conn != null) {
			try {
				if(useAlias)
					module.getDBConnMgr().freeConnectionByAlias(connectionKey, oz_conn);
				else
					module.getDBConnMgr().freeConnection(connectionKey, oz_conn);

			} catch(Exception e) {
			} catch(Throwable t) {
			} finally {
				oz_conn = null;
			}
		}
	}

	/**
	 * DBMS의 JDBC Connection을 리턴한다.<BR>
	 * 연결이 없으면 먼저 init 을 호출한다.
	 * @return JDBC connection
	 */
	@Override
	public Connection getDACConnection() throws OZBindException {
		// Creates the connection on demand, which also runs the pre-queries again after a commit
		// or rollback has released the previous one.
		if(oz_conn == null)
			init();
		return oz_conn.getConnection();
	}

	/**
	 * 트랜잭션을 커밋한다.
	 * the connection is released regardless of the outcome.
	 * @return 빈 문자열
	 */
	@Override
	public String commit() throws OZBindException {
		// The connection is released in finally even when the commit fails, so a failed commit
		// cannot be followed by a rollback on the same instance.
		if(oz_conn == null) {
			throw ExceptionFactory.createBindException(10102008, "DBMS", "There is no connection");
		}

		try {
			cat.debug("DAC commit: " + getName());
			oz_conn.getConnection().commit();
		} catch(Exception e) {
			throw ExceptionFactory.createBindException(e.getMessage());
		} catch(Throwable t) {
			cat.error("unknsdfqsown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		} finally {
			releaseConnection();
		}
		return "";
	}

	/**
	 * 트랜잭션을 커밋한다.
	 * the connection is released regardless of the outcome.
	 * @param autoCommit 커밋 후 Connection 의 AutoCommit 지정
	 * @return 빈 문자열
	 */
	public String commit(boolean autoCommit) throws OZBindException {
		if(oz_conn == null) {
			throw ExceptionFactory.createBindException(10102008, "DBMS", "There is no connection");
		}

		try {
			cat.debug("oztransaction commit: " + getName());
			oz_conn.getConnection().commit();
			// Auto-commit is set after the commit, on the connection that is then handed back to
			// the pool.
			oz_conn.getConnection().setAutoCommit(autoCommit);
		} catch(Exception e) {
			throw ExceptionFactory.createBindException(e.getMessage());
		} catch(Throwable t) {
			cat.error("unknsdfqsown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		} finally {
			releaseConnection();
		}
		return "";
	}

	/**
	 * 트랜잭션을 rollback한다.
	 * the connection is released regardless of the outcome.
	 */
	@Override
	public void rollback() throws OZBindException {
		if(oz_conn == null) {
			throw ExceptionFactory.createBindException(10102008, "DBMS", "No connection established to rollback & close");
		}
		SQLException saved = null;
		try {
			cat.debug("DAC rollback: " + getName());
			oz_conn.getConnection().rollback();
		} catch(SQLException e) {
			// Unlike commit, only SQLException is converted here; other throwables propagate after
			// the connection is released.
			throw ExceptionFactory.createBindException(e.getMessage());
		} finally {
			releaseConnection();
		}
	}

	/**
	 * 트랜잭션을 rollback한다.
	 * the connection is released regardless of the outcome.
	 * @param autoCommit rollback 후 Connection 의 AutoCommit 지정
	 */
	public void rollback(boolean autoCommit) throws OZBindException {
		if(oz_conn == null) {
			throw ExceptionFactory.createBindException(10102008, "DBMS", "No connection established to rollback & close");
		}

		SQLException saved = null;
		try {
			cat.debug("oztransaction rollback: " + getName());
			oz_conn.getConnection().rollback();
			oz_conn.getConnection().setAutoCommit(autoCommit);
		} catch(SQLException e) {
			throw ExceptionFactory.createBindException(e.getMessage());
		} finally {
			releaseConnection();
		}
	}

	@Override
	public int getODI_ClassID() { return 101; }

	/**
	 * Converts text read from the database from encodeCharSet to decodeCharSet.
	 */
	final public String stringFromStore(String string) {
		return StringUtil2.convertEncoding(string, encodeCharSet, decodeCharSet);
	}

	/**
	 * Converts in the reverse direction, decode to encode, and only when notTandem is true; before
	 * init sets that flag it is false, so text passes through unchanged.
	 */
	final public String stringToStore(String string) {
		if(notTandem == false)
			return string;
		else
			return StringUtil2.convertEncoding(string, decodeCharSet, encodeCharSet);
	}

	/**
	 * Hands the current JDBC connection to the delegate, so init must have run first.
	 */
	@Override
	public void prepareDelegateInitialization() {
		((IRDBDelegate)getDelegate().getImplementation()).setConnection(oz_conn.getConnection());
	}

	public OZConnection getOZConnection() { return oz_conn; }
}
