/*
 * Keeps the process-wide set of named database connection pools and gives out and takes back their
 * connections. Pools are built from a properties file at construction, one per key ending in
 * "vendor", and can be added, removed and saved back to the same file at run time. Each pool is
 * found either by alias, compared exactly, or by key, compared ignoring case. The alias
 * "@builtin_hssql" is left out of saving and of the info and status lists. Each thread remembers
 * the pool its last connection request chose, so getConnectionPoolInfo can report it.
 */
package oz.framework.db;

import com.ralreto.log4oz.OZLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oz.Helper;
import oz.dm.meta.DBConnectionManager;
import oz.framework.license.OZSpecialLicenseException;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.OrderedProperties;
import oz.server.ServerException;
import oz.system2.LicenseChecker;
import oz.version.OZSERVERFRAMEWORKVER;

public class PoolManager implements DBConnectionManager {

	protected static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool");

	private String configPath;

	private Vector pools = new Vector();

	/**
	 * Shared singleton; release sets it back to null so the next getInstance builds a fresh
	 * manager.
	 */
	private static DBConnectionManager instance = null;

	/**
	 * Builds the manager only on the first call and ignores the arguments on later ones. In bare
	 * stand-alone mode a ConnMgr is returned instead of a PoolManager.
	 */
	public synchronized static DBConnectionManager getInstance(String aConfigPath, HashMap aHashVendor) {
		if (instance == null) {
			if (OZServer.isBareStandAlone) {
				instance = new oz.dm.ConnMgr();
			} else {
				instance = new PoolManager(aConfigPath, aHashVendor);
			}
		}
		return instance;
	}

	private PoolManager(String aConfigPath, HashMap aHashVendor) {
		logger.info("Start initialize...");
		configPath = aConfigPath;
		// If the file is missing or unreadable, the error is logged and the manager still exists
		// with no pools.
		try {
			OrderedProperties op = new OrderedProperties();
			if (!OZServer.isBareStandAlone) {
				op.load(new FileInputStream(aConfigPath));
			}
			loadPools(op, aHashVendor);
			logger.info("End initialize.");
		} catch (FileNotFoundException e) {
			String msg = "[File Name : " + aConfigPath + "] Can't find this configuration file.";
			logger.error(msg, e);
		} catch (IOException e) {
			String msg = "[File Name : " + aConfigPath + "] Error in reading this configuration file.";
			logger.error(msg, e);
		}
	}

	public synchronized void save() throws ServerException {
		try {
			saveProperties(configPath);
		} catch (IOException e) {
			logger.error("Fail to save configuration.", e);
			throw new ServerException(10201001, "CONPOOL", "Fail to save connection pool configuration");
		}
	}

	/**
	 * Rewrites the whole file, not appending: a header with the current date, then each pool's own
	 * section, then an end marker.
	 */
	private synchronized void saveProperties(String aFileName) throws IOException {
		logger.info("Start save properties...");
		FileOutputStream op = null;
		try {
			op = new FileOutputStream(aFileName, false);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(op));
			pw.println("###");
			pw.println("###    DataBase Connection Pool Properties");
			pw.println("###    Last Modified : " + new Date());
			pw.println("###");
			Enumeration en = this.pools.elements();

			while (en.hasMoreElements()) {
				ConnectionPool dbpool = (ConnectionPool) en.nextElement();
				String temp = dbpool.getAlias();
				if ("@builtin_hssql".equals(temp)) {
					continue;
				}
				dbpool.saveProperties(pw);
			}
			pw.println("###    End.");
			// Flushes the writer before the finally block closes the underlying stream, so
			// buffered text is written out; errors on close are ignored.
			pw.flush();
			logger.info("End save properties.");
		} finally {
			try {
				if (op != null) {
					op.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Matches the alias exactly and with case, the same rule getConnectionPoolByAlias uses.
	 */
	private synchronized boolean hasAlias(String alias) {
		Iterator it = pools.iterator();
		ConnectionPool temp = null;
		while (it.hasNext()) {
			temp = (ConnectionPool) it.next();
			if (temp.getAlias().equals(alias)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void addPool(ConnectionPoolInfo poolInfo) throws ServerException {
		try {
			logger.info("Received the request to add a new pool.");
			if (this.hasAlias(poolInfo.getAlias())) {
				// This ServerException is not caught by the handlers below and reaches the caller
				// with its own message.
				throw new ServerException("Alias name '" + poolInfo.getAlias() + "' already exists.");
			}
			ConnectionPool connPool = ConnectionPool.create(poolInfo);
			pools.addElement(connPool);
			logger.info("Success to add a new pool.");
		} catch (IllegalArgumentException e) {
			String message = "Fail to register connection in pool";
			logger.error(Helper.msg(10201001, message), e);
			throw new ServerException(10201001, "CONPOOL", message);
		} catch (SQLException e) {
			String message = "Fail to register connection in pool";
			logger.error(Helper.msg(10201001, message), e);
			throw new ServerException(10201001, "CONPOOL", message);
		}
	}

	public synchronized void removePool(String alias) throws ServerException {
		logger.info("Received the request to remove a pool '" + alias + "'.");
		ConnectionPool connPool = getConnectionPoolByAlias(alias);
		connPool.closeAllConnections();
		pools.removeElement(connPool);
	}

	public synchronized ConnectionPoolInfo getPoolInfo(String alias) {
		logger.info("Received the request properties of a pool '" + alias + "'.");
		ConnectionPool connPool = getConnectionPoolByAlias(alias);
		if (connPool == null) {
			return null;
		}
		return connPool.getPoolInfo();
	}

	/**
	 * Example: three pools, one of them the builtin alias, give an array of two infos in pool
	 * order.
	 */
	public synchronized ConnectionPoolInfo[] getPoolInfoList() {
		int size = pools.size();
		Vector temp = new Vector(size);
		ConnectionPool connPool = null;
		for (int i = 0; i < size; i++) {
			connPool = (ConnectionPool) pools.elementAt(i);
			String tempAlias = connPool.getAlias();
			if ("@builtin_hssql".equals(tempAlias)) {
				continue;
			}
			temp.add(connPool.getPoolInfo());
		}
		size = temp.size();
		ConnectionPoolInfo[] poolInfo = new ConnectionPoolInfo[size];
		for (int i = 0; i < size; i++) {
			poolInfo[i] = (ConnectionPoolInfo) temp.elementAt(i);
		}
		return poolInfo;
	}

	public synchronized ConnectionPoolStatus[] getPoolStatusList() {
		int size = pools.size();
		Vector temp = new Vector(size);
		ConnectionPool connPool = null;
		for (int i = 0; i < size; i++) {
			connPool = (ConnectionPool) pools.elementAt(i);
			String tempAlias = connPool.getAlias();
			if ("@builtin_hssql".equals(tempAlias)) {
				continue;
			}
			temp.add(connPool.getStatus());
		}
		size = temp.size();
		ConnectionPoolStatus[] result = new ConnectionPoolStatus[size];
		for (int i = 0; i < size; i++) {
			result[i] = (ConnectionPoolStatus) temp.elementAt(i);
		}
		return result;
	}

	/**
	 * The keys are sorted in reverse order, and this sets the order of pools in the list and so
	 * which pool a key lookup finds first.
	 */
	private void loadPools(OrderedProperties prop, HashMap aHashVendor) {
		String key = "";
		String alias = "";
		String tempVendor = "";
		String vendor = "";
		List tempKey = new ArrayList();
		Enumeration keys = prop.getKeys().elements();
		while (keys.hasMoreElements()) {
			tempKey.add(keys.nextElement());
		}
		Collections.sort(tempKey, Collections.reverseOrder());
		Object obj[] = tempKey.toArray();

		for (int i = 0; i < tempKey.size(); i++) {
			key = (String) obj[i];
			if (key.endsWith("vendor")) {
				// Example: the key "sales.vendor" gives the alias "sales".
				alias = key.substring(0, key.lastIndexOf("."));
				tempVendor = prop.get(key);
				if (tempVendor == null) {
					logger.error("<" + alias + "> No vendor specified.");
				} else {
					// The vendor name is trimmed and uppercased before lookup, so " oracle " finds
					// the entry "ORACLE".
					vendor = tempVendor.trim().toUpperCase();
					try {
						//앞에서 vendor 체크를 했으므로 vendor가 없을수는 없다.
						Vendor aVendor = (Vendor) aHashVendor.get(vendor);
						if (aVendor == null) {
							logger.error("dbconfig.xml not spcified. : [" + vendor + "]");
						} else {
							ConnectionPoolInfo poolInfo = ConnectionPoolLoader.loadConnectionPoolInfo(vendor, alias, prop, aVendor);
							ConnectionPool connPool = ConnectionPool.create(poolInfo);
							pools.addElement(connPool);
						}
					} catch (Exception e) {
						logger.info(e.toString(), e);
					}
				}
			}
		}
	}

	/** The pool each calling thread last chose, so concurrent requests do not see each other's. */
	private ThreadLocal<ConnectionPool> currentPool = new ThreadLocal<ConnectionPool>();

	/**
	 * 키에 해당하는 연결 풀에서 연결을 가져옵니다. 해당하는 풀이 없으면 null을 반환합니다.
	 */

	public OZConnection getConnection(String connectionName, String user) throws SQLException, OZSpecialLicenseException {
		if (logger.isDebugEnabled()) {
			logger.debug("Request for connection has key '" + connectionName + "'"); // 연결에 대한 연결 키에 대한 요청
		}

		// With a license present, the key is passed to the license check first, which may throw
		// OZSpecialLicenseException before any pool is chosen.
		if (LicenseChecker.hasLicense()) {
			Hashtable info = new Hashtable();
			info.put("DB_PROPERTY", connectionName);
			LicenseChecker.confirmConnection(info);
		}

		// currentPool is kept per thread, so getConnectionPoolInfo reports this caller's pool.
		currentPool.set(getConnectionPoolByKey(connectionName));
		if (currentPool.get() == null) {
			return null;
		} else {
			return currentPool.get().getConnection();
		}
	}

	public OZConnection getConnection(ConnectionPoolInfo poolInfo) throws Exception {
		return getConnection(poolInfo.getKey(), "");
	}

	/**
	 * An unknown key makes the connection close directly. A connection created before the pool's
	 * start time is closed through the pool instead of being reused. Example: start time 1000 and
	 * creation time 900 means it is closed.
	 */
	public void freeConnection(String key, OZConnection con) {
		ConnectionPool pool = getConnectionPoolByKey(key);
		if (pool == null) {
			closeConnection(con);
			return;
		}
		if ((pool != null) && (con != null)) {
			if (pool.getStartTime() <= con.getCreationTime()) {
				pool.releaseConnection(con);
			} else {
				closePoolConnection(pool, con);
			}
		}
	}

	public synchronized void release() {
		logger.info("Start release pool...");
		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements()) {
			ConnectionPool pool = (ConnectionPool) allPools.nextElement();
			pool.closeAllConnections();
		}
		logger.info("End release pool.");
		// A new ThreadLocal drops the pool remembered by every thread, not just the calling one.
		currentPool = new ThreadLocal<ConnectionPool>();
		instance = null;
	}

	/**
	 * Unlike the info and status lists, this report includes the builtin pool.
	 */
	public final void writeHTML(PrintWriter out) {
		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements()) {
			ConnectionPool pool = (ConnectionPool) allPools.nextElement();
			pool.writeHtmlReport(out);
		}
	}

	/**
	 * Returns the first pool in list order whose key matches ignoring case, or null.
	 */
	public ConnectionPool getConnectionPoolByKey(String key) {
		ConnectionPool pool = null;
		for (int i = 0; i < pools.size(); i++) {
			pool = (ConnectionPool) pools.elementAt(i);
			if (key.equalsIgnoreCase(pool.getKey())) {
				return pool;
			}
		}
		return null;
	}

	/**
	 * Works like getConnection, but the license check gets the alias, and the pool is found by
	 * exact alias.
	 */
	public OZConnection getConnectionByAlias(String alias) throws SQLException, OZSpecialLicenseException {
		if (LicenseChecker.hasLicense()) {
			Hashtable info = new Hashtable();
			info.put("DB_ALIAS", alias);
			LicenseChecker.confirmConnection(info);
		}

		currentPool.set(getConnectionPoolByAlias(alias));
		if (currentPool.get() == null) {
			return null;
		} else {
			return currentPool.get().getConnection();
		}
	}

	/**
	 * Reports the pool most recently chosen by this thread's getConnection call, or null if none was
	 * chosen or after release.
	 */
	public ConnectionPoolInfo getConnectionPoolInfo() {
		if (currentPool.get() != null) {
			return currentPool.get().getPoolInfo();
		} else {
			return null;
		}
	}

	/**
	 * The user argument is ignored.
	 */
	public OZConnection getConnectionByAlias(String alias, String user) throws Exception {
		return getConnectionByAlias(alias);
	}

	/**
	 * Same return-or-close rule as freeConnection, with the pool found by alias.
	 */
	public void freeConnectionByAlias(String alias, OZConnection con) {
		ConnectionPool pool = getConnectionPoolByAlias(alias);
		if (pool == null) {
			closeConnection(con);
			return;
		}
		if ((pool != null) && (con != null)) {
			if (pool.getStartTime() <= con.getCreationTime()) {
				pool.releaseConnection(con);
			} else {
				closePoolConnection(pool, con);
			}
		}
	}

	public ConnectionPool getConnectionPoolByAlias(String alias) {
		ConnectionPool pool = null;
		for (int i = 0; i < pools.size(); i++) {
			pool = (ConnectionPool) pools.elementAt(i);
			if (alias.equals(pool.getAlias())) {
				return pool;
			}
		}
		return null;
	}

	/**
	 * Closes the underlying JDBC connection without any pool. Any Throwable is caught, so freeing
	 * a connection never throws.
	 */
	private void closeConnection(OZConnection con) {
		try {
			con.getConnection().close();
			logger.debug("Closed connection");
		} catch (SQLException e) {
			logger.warn("Couldn't close connection", e);
		} catch (Throwable e) {
			logger.warn("Couldn't close connection", e);
			e.printStackTrace();
		}
	}

	/**
	 * Lets the pool close the connection so its own records stay in step; pool stats are logged
	 * only at debug level.
	 */
	private void closePoolConnection(ConnectionPool pool, OZConnection con) {
		try {
			pool.closeConnection(con.getConnection());
			logger.debug("Closed connection");
		} catch (SQLException e) {
			logger.warn("Couldn't close connection", e);
		} catch (Throwable e) {
			logger.warn("Couldn't close connection", e);
			e.printStackTrace();
		}
		if (logger.isDebugEnabled()) {
			logger.debug(pool.getStats());
		}
	}
}
