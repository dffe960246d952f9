/*
 * Keeps a pool of JDBC connections for one configured alias, wrapping each in OZConnection and
 * moving it between a free list and a checked-out list. The constructor copies settings from
 * ConnectionPoolInfo and calls initialize, which loads the driver class and opens the initial
 * connections; setup failures are recorded in ConnectionPoolStatus (code -1 for the driver, -2 for
 * connecting) instead of being thrown. getConnection polls acquireConnection until a connection is
 * obtained or the timeout passes, checking reused connections and replacing bad ones.
 * releaseConnection either returns a connection to the free list or closes it once enough are
 * idle. Opening runs the init SQLs and session query, and closing runs the close SQLs first.
 */
package oz.framework.db;

import com.ralreto.log4oz.OZLog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.util.AppenderLoader;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 	기본 커넥션 풀 클래스
 */
public class ConnectionPool {

	/**
	 * Fixed at construction; it is the suffix of every logger name here and, with a dot added, the
	 * key prefix written by saveProperties.
	 */
	private final String alias;
	
	/**
	 * Same as calling the constructor; setup failures are not thrown from here but are left in
	 * getStatus().
	 */
	public static ConnectionPool create(ConnectionPoolInfo cpi) throws SQLException {
		return new ConnectionPool(cpi);
	}
	
	/**
	 * 주어진 설정 정보로 커넥션 풀을 생성하고 초기화한다.
	 */
	public ConnectionPool(ConnectionPoolInfo _pool) {
	    
        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + 
            ".server.ConnectionPool-" + _pool.getAlias());
		alias = _pool.getAlias();
		
		m_pool = _pool;
		// getKey reads from m_pool, so m_pool must already be assigned when this line runs.
		m_pool.setKey(getKey());
		properties = _pool.getProperties();
		
		// Runs last because loading the driver and opening connections need m_pool and properties
		// to be set.
		initialize();
	}

	/**
	 * Driver 인스턴스
	 * 
	 */
	private Driver driver = null;

	/**
	 * DB server에 접속하기 위해 컨넥션 팩토리에서 사용되는 Propertie(s)
	 * 
	 */
	private Properties properties = new Properties();

	/**
	 * connectionPool 생성자에서 입력받은 ConnectionPoolInfo
	 * 
	 */
	protected ConnectionPoolInfo m_pool;

	/**
	 * 커넥션의 상태를 나타나는 ConnectionPoolStatus
	 * 
	 */
	private ConnectionPoolStatus status = new ConnectionPoolStatus();

	/**
	 * 커넥션풀에서 free 상태의 커넥션을 관리하는 Vector
	 * 
	 */
	private Vector freeConnections = new Vector();

	/**
	 * 커넥션풀에서 사용중인 커넥션을 관리하는 Vector Free 가 체크아웃
	 * 
	 */
	private Vector checkedOutConnections = new Vector();

	/**
	 * 현재 생성중인 커넥션의 갯수
	 * 
	 */
	private int pendingCreations = 0;

	/**
	 * 현재 닫혀지고 있는 커넥션의 갯수
	 * 
	 */
	private int pendingCloses = 0;

	/**
	 * Set in initialize only after the driver loads, so it stays 0 when driver loading fails.
	 */
	private long startTime;

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Decided in loadDriver and copied into every OZConnection that createConnection builds.
	 */
	private boolean useBytes = false;

	/**
	 * 현재 커넥션 풀의 키 값을 반환한다.
	 *
	 * @return 커넥션 풀의 키 값이다.
	 */
	public String getKey() {
		return m_pool.getKey();
	}

	/**
	 * 현재 커넥션 풀의 상태를 반환한다.
	 *
	 * @return 커넥션 풀의 상태이다.
	 */
	protected String getStats() {

		// Total counts free plus checked-out connections only; in-flight creations and closes are
		// left out. For example, 3 free and 2 checked out gives "Total connections: 5 Available: 3
		// Checked-out: 2".
		StringBuffer sb = new StringBuffer();

		sb.append("Total connections: ");
		sb.append(freeConnections.size() + getCheckedOutCount());
		sb.append(" Available: ");
		sb.append(freeConnections.size());
		sb.append(" Checked-out: ");
		sb.append(getCheckedOutCount());

		return sb.toString();

	}

	/**
	 * 설정한 커넥션 풀의 수만큼 커넥션을 초기화하면서 커넥션 풀을 할당시킨다. 그리고 만약 설정 정보에 오류가 있거나 로드할 수 없다면 Status
	 * Code 값을 설정한다.
	 */
	private void initialize() {

		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +
            ".server.ConnectionPool-" + alias);
		// Any failure to load the driver sets status -1 and returns before any connection is
		// opened.
		try {
			loadDriver();
		} catch (Exception ex) {
			status.recordError(ex);
			status.setStatus(-1);
			log.error("Error in Loading  & Resistering JDBC driver. " + "Fail to create this connection pool.", ex);
			return;
		} catch (Throwable t) {
			status.recordError(t);
			status.setStatus(-1);
			log.error("Error in Loading  & Resistering JDBC driver. " + "Fail to create this connection pool.", t);
			return;
		}
		
		try {
			startTime = System.currentTimeMillis();
			
			// Capped by maxConns: initConns 10 with maxConns 5 opens 5. When maxConns is 0, min
			// gives 0 for any non-negative initConns, so nothing is pre-opened. Each new
			// connection starts in checkedOutConnections, and disposeConnection with false moves
			// it to the free list without logging, because the free list is still below initConns.
			int maxPooledConnectionCnt = Math.min(m_pool.getInitConns(), m_pool.getMaxConns());
			for (int i = 0; i < maxPooledConnectionCnt; i++)
				disposeConnection(createConnection(), false);
			
			// With no initial connections, one connection is opened and closed straight away to
			// prove the settings work. It is removed from the checked-out list so that it does not
			// count against maxConns.
			if (m_pool.getInitConns() == 0) {
				OZConnection c = createConnection();
		        Connection con = c.getConnection();
		        
				checkedOutConnections.remove(c);
				
	            if(con != null)
	                con.close();

				log.debug(getStats());
			}
		} catch (SQLException sqlEx) {
			status.recordError(sqlEx);
			status.setStatus(-2);
			log.error("Fail to connect. error", sqlEx);
			return;
		} catch (Exception ex) {
			status.recordError(ex);
			status.setStatus(-2);
			log.error("Fail to connect. error.", ex);
			return;
        } catch (Throwable t) {
            log.error("Fail to connect. error.", t);
            return;
		}

	}

	/**
	 * ConnnectionPool 컨스트럭터에서 입력받은 ConnectionPoolInfo 를 로딩하여 드라이버를 등록하는 함수
	 * 
	 * @throws ClassNotFoundException
	 *             Driver 페키지 를 찾지 못할 경우 발생함
	 * @throws IllegalAccessException
	 *             driver 를 로딩할때 클래스가 완전히 로딩되지 않았거나 존재 하지 않을 경우 발생함
	 * @throws InstantiationException
	 *             Instance 를 생성하다가 에러가 발생했을 경우
	 */
	private final void loadDriver() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + 
            ".server.ConnectionPool-" + alias);
		
		// Holds the configured driver class name.
		String levelFilter = m_pool.getDriver();
		// useBytes is asked of AppenderLoader only when it is enabled and its driverName equals
		// the configured driver ignoring case; otherwise useBytes stays false.
		if ((AppenderLoader.enabled) && (levelFilter.equalsIgnoreCase(AppenderLoader.driverName))) {
			this.useBytes = AppenderLoader.isBytesDriver(this, AppenderLoader.driverName);
		}
		
		// Loading the class runs its static initializer, which is where JDBC drivers usually
		// register with DriverManager; the DriverManager scan in openJdbcConnection depends on
		// that.
		Class.forName(levelFilter);
		log.debug("loading driver: '" + levelFilter + "'");
	}

	/**
	 * <code>OZConnection</code> 커넥션 생성자 함수로 <code>OZConnection</code> 오브젝트를 생성하여
	 * 자동저장기능등을 설정하면서 초기화 한다,
	 * 
	 * @return <code>OZConnection</code> 생성된 커넥션을 반환한다.
	 * @exception SQLException
	 *                드라이버 이름이 비어 있거나 접속에 실패할 때 던져진다.
	 */
	private final OZConnection createConnection() throws SQLException {
		
		synchronized (this) {
			// Counted before connecting, so acquireConnection counts in-flight creations against
			// maxConns. The finally block decrements it again even when opening fails.
			++pendingCreations;
		}
		
		try {
			// An empty driver name fails before any network attempt.
			if (m_pool.getDriver().length() == 0) {
				throw new SQLException("driver name is null.");
			}
			
			Connection con = openJdbcConnection();
			// Only "true" or "false" (any case) changes auto-commit; any other value leaves the
			// driver's default.
			if (m_pool.getAutoCommit().equalsIgnoreCase("true"))
				con.setAutoCommit(true);
			else if (m_pool.getAutoCommit().equalsIgnoreCase("false"))
				con.setAutoCommit(false);
			
			// Init SQL failures are logged inside executeSqls and do not stop the connection from
			// being created.
			runInitSqls(con);
			String sessionId = fetchSessionId(con);
			
			OZConnection retCon = new OZConnection(con, sessionId);
			retCon.setIsBytes(this.useBytes);
			// A new connection always starts as checked out; callers either hand it out or pass it
			// to disposeConnection to park it in the free list.
			checkedOutConnections.add(retCon);
			return retCon;
		} finally {
			synchronized (this) {
				--pendingCreations;
			}
		}
	}

	/**
	 * Runs the configured session query and takes column 1 of the first row as the id. It returns
	 * "" when the query is blank or an SQLException occurs, so the caller always gets a string.
	 */
	private String fetchSessionId(Connection conn) {
        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + alias);

		String query = m_pool.getSessionQuery();
		if ((query == null) || (query.trim().length() == 0)) {
			return "";
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			
			log.info("Execute session query: " + query);
			rs = stmt.executeQuery(query);
			rs.next();
			String sid = rs.getString(1);
			log.info("got DB session id: " + sid);
			return sid;
		} catch (SQLException sqlEx) {
			log.warn("Fail to execute queries.", sqlEx);
			return "";
		} finally {
			// Closes the result set before the statement and ignores close errors, so cleanup
			// cannot replace the returned value.
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqlEx) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
				}
		}
	}

	/**
	 * 커넥션풀의 프로퍼티 파일를 등록해준다.
	 * 
	 * @param out
	 */
	public void saveProperties(PrintWriter out) {
		// This local shadows the field and adds a dot, so with alias "db1" the lines read like
		// "db1.maxconns=10".
		String alias = this.alias + ".";
		out.println();
		out.println("#");
		out.println("#  " + getAlias());
		out.println("#");
		out.println(alias + "vendor=" + m_pool.getVendor());

		// Free-form items are written between vendor and maxconns, in the map's iteration order;
		// the raw key set is cast to Set<String>.
		for (String k : ((Set<String>) m_pool.getItems().keySet())) {
			out.println(alias + k + "=" + (String) m_pool.getItems().get(k));
		}

		out.println(alias + "maxconns=" + m_pool.getMaxConns());
		out.println(alias + "initconns=" + m_pool.getInitConns());
		out.println(alias + "timeout=" + m_pool.getTimeout());

		// Values are joined by string concatenation, so a null getter result is written as the
		// text null.
		out.println(alias + "initSqls=" + m_pool.getInitSqls());
		out.println(alias + "closeSqls=" + m_pool.getCloseSqls());
		out.println(alias + "doConnectionCheck=" + m_pool.getDoConnectionCheck());
		out.println(alias + "testQueryString=" + m_pool.getTestQueryString());
		
		out.println(alias + "sessionQuery=" + m_pool.getSessionQuery());
		out.println(alias + "encodecharset=" + m_pool.getEncodeCharSet());
		out.println(alias + "decodecharset=" + m_pool.getDecodeCharSet());
		out.println(alias + "fetchrow=" + m_pool.getFetchRow());

		out.println(alias + "doConnectionCheckMinTime=" + m_pool.getDoConnectionCheckMinTime());
		out.println(alias + "doConnectionCheckMaxTime=" + m_pool.getDoConnectionCheckMaxTime());

		out.println(alias + "querytimeout=" + m_pool.getQueryTimeout());

		out.println(alias + "ignoreQueryError=" + m_pool.getIgnoreQueryError());

		out.println();

		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + this.alias);
		log.info("Saved properties");
    }

	/**
	 * 기타 커넥션풀의 사항들을 보고해준다.
	 * 
	 * @param out
	 *            문자열 버퍼로 출력될 커넥션풀의 상태 사항이다.
	 */
	public final void writeHtmlReport(PrintWriter out) {

		out.println("<pre><table border=1>");
		out.println("<tr> <td colspan = 2 bgcolor=gray>" + alias + "</tr>");
		out.println("<tr> <td> KEY </td> <td>" + getKey() + "</td></tr>");
		out.println("<tr> <td colspan = 2 bgcolor=silver> Driver</td></tr>");

		// Driver rows appear only when the driver field is non-null; the Properties rows are
		// always written.
		if (driver != null) {
			out.println("<tr> <td> toString </td> <td>" + driver.toString() + "</td></tr>");
			out.println("<tr> <td> Major Version </td> <td>" + driver.getMajorVersion() + "</td></tr>");
			out.println("<tr> <td> Minor Version </td> <td>" + driver.getMinorVersion() + "</td></tr>");
			out.println("<tr> <td> JDBC Compliant </td> <td>" + driver.jdbcCompliant() + "</td></tr>");
		}
		out.println("<tr> <td colspan = 2 bgcolor=silver> Properties </td> </tr>");
		out.println("<tr> <td> Vendor </td> <td>" + m_pool.getVendor() + "</td></tr>");
		out.println("<tr> <td> driverName </td> <td>" + m_pool.getDriver() + "</td></tr>");
		out.println("<tr> <td> URL </td> <td>" + m_pool.getURL() + "</td></tr>");
		out.println("<tr> <td> MaxConnextion </td> <td>" + m_pool.getMaxConns() + "</td></tr>");
		out.println("<tr> <td> InitConnection </td> <td>" + m_pool.getInitConns() + "</td></tr>");
		out.println("<tr> <td> TimeOut </td> <td>" + m_pool.getTimeout() + "</td></tr>");
		
		out.println("<tr> <td> EncodeCharSet </td> <td>" + m_pool.getEncodeCharSet() + "</td></tr>");
		out.println("<tr> <td> DecodeCharSet </td> <td>" + m_pool.getDecodeCharSet() + "</td></tr>");
		
		out.println("</table></pre>");
	}

	/**
	 * 커넥션풀의 설정 사항등을 포함하여 커넥션풀의 상태를 반환한다.
	 * 
	 * @return 커넥션풀의 상태를 보고한다.
	 */
	protected String getSetting() {
		StringBuffer sb = new StringBuffer();
		sb.append(" [Vendor:");
		sb.append(m_pool.getVendor());
		sb.append("]");
		sb.append(" [Driver:");
		sb.append(m_pool.getDriver());
		sb.append("]");
		sb.append(" [URL:");
		sb.append(m_pool.getURL());
		sb.append("]");

		// Items appear in the map's iteration order, each as " [key:value]".
		for (String k : ((Set<String>) m_pool.getItems().keySet())) {
			sb.append(" [" + k + ":");
			sb.append((String) m_pool.getItems().get(k));
			sb.append("]");
		}

		sb.append(" [MaxConnextion:");
		sb.append(m_pool.getMaxConns());
		sb.append("]");
		sb.append(" [InitConnection:");
		sb.append(m_pool.getInitConns());
		sb.append("]");
		sb.append(" [TimeOut:");
		sb.append(m_pool.getTimeout());
		sb.append("]");

        return sb.toString();
	}

	/**
	 * 커넥션풀의 별칭에 해당하는 alias를 반환한다.
	 * 
	 * @return 별칭(alias)을 반환한다.
	 */
	public String getAlias() {
		return alias;
	}

    /**
     * 커넥션풀의 벤더정보를 반환한다.
     * 
     * @return 커넥션풀의 벤더정보이다.
     */
	public String getVendor() {
		return m_pool.getVendor();
	}

	/**
	 * CheckOut되어 있는 Connection의 수를 반환한다.
	 * 
	 * @return 체크아웃되어 있는 Connection의 수이다.
	 */
	public int getCheckedOutCount() {
		return checkedOutConnections.size();
	}

	/**
	 * 커넥션풀의 정보를 반환한다.
	 *
	 * @return 커넥션풀의 정보이다.
	 */
	public ConnectionPoolInfo getPoolInfo() {

		return m_pool;

	}

    /**
     * 현재 커넥션 풀의 상태를 반환한다.
     * 
     * @return 현재 커넥션 풀의 상태이다.
     */
	public ConnectionPoolStatus getStatus() {
		// Refreshes the counts on the shared status object before returning it, so callers get the
		// same instance each time with current counts.
		status.checkedOutConnectionCount = getCheckedOutCount();
		status.freeConnectionCount = freeConnections.size();
		return status;
	}

	/**
	 * 현재 커넥션을 해제하여 커넥션 풀에 반환시킨다.
	 * 
	 * @param c
	 *            해제한 커넥션이다.
	 */
	public void releaseConnection(OZConnection c) {
		// Passing true turns on the per-release log messages in returnToPool and
		// disposeConnection.
		disposeConnection(c, true);
	}

	/**
	 * 현재 커넥션을 커넥션 풀에 반환시키고, 풀이 이미 충분하면 커넥션을 닫는다.
	 * 
	 * @param cx
	 *            해제한 커넥션이다.
	 * @param pool
	 *            로그를 남길지 여부이다.
	 */
	private void disposeConnection(OZConnection cx, boolean pool) {
		// A true result means the free list is full and returnToPool has already counted a pending
		// close; the finally block undoes that count whether or not the close succeeds.
		if (returnToPool(cx, pool)) {

			OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + alias);

			try {
				// closeConnection runs the close SQLs before closing the JDBC connection.
				closeConnection(cx.getConnection());
				if (pool)
					log.debug("Closed connection");
			} catch (SQLException sqle) {
				if (pool)
					log.warn("Couldn't close connection", sqle);

			} catch (Throwable t) {
				if (pool)
					log.warn("Couldn't close connection", t);
				t.printStackTrace();
			} finally {
				synchronized (this) {
					--pendingCloses;
				}
			}
		}
	}

	/**
	 * 주어진 커넥션을 풀 안으로 반환한다.
	 *
	 * @param connection
	 *            해제할 커넥션이다.
	 * @param usePool
	 *            로그를 남길지 여부이다.
	 * @return 풀에 이미 충분한 커넥션이 있어 커넥션을 닫아야 하면 True, 풀에 반환되었으면 False 를 반환한다.
	 */
	private synchronized boolean returnToPool(OZConnection connection, boolean usePool) {
		// Removed from the checked-out list first, so a connection being closed counts only
		// through pendingCloses until its close finishes.
		checkedOutConnections.remove(connection);
		
		final int freeConnectionSize = this.freeConnections.size();

		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + alias);
		if (usePool)
			log.info("Start free a connection. [" + connection.getSessionID() + "]");

		// The free list is capped at initConns. With initConns 5 and 5 already free, the
		// connection is closed; with initConns 0, every released connection is closed.
		if (freeConnectionSize >= m_pool.getInitConns()) {
			log.debug(getStats());
			++pendingCloses;
			return true;
		}
		// isConnectionValid measures idle time from this stamp.
		connection.setLastUsedTime(System.currentTimeMillis());
		this.freeConnections.addElement(connection);

		try {
			// Resets auto-commit on reuse: "false" gives false and any other value gives true,
			// unlike createConnection, which leaves unrecognized values at the driver's default.
			// Errors here are ignored.
			if (m_pool.getAutoCommit().equalsIgnoreCase("false"))
				connection.getConnection().setAutoCommit(false);
			else
				connection.getConnection().setAutoCommit(true);

		} catch (SQLException sqlEx) {
		}

		if (usePool)
			log.debug("Returned connection to pool");

		log.debug(getStats());

		return false;
	}

	/**
	 * Free 상태의 커넥션들을 닫고 커넥션 목록을 비운다.
	 */
	public synchronized void closeAllConnections() {
		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + alias);

		// Only free connections are closed; checked-out ones are just dropped from the list below
		// and stay open in their holders' hands.
		Enumeration e = freeConnections.elements();

		OZConnection c;

		while (e.hasMoreElements()) {
			c = (OZConnection) e.nextElement();

			try {
                closeConnection(c.getConnection());
                log.info("Closed connection.");
			} catch (SQLException sqlEx) {
                log.warn("Couldn't close connection.", sqlEx);

			} catch (Throwable t) {
				log.warn("Couldn't close connection", t);
				t.printStackTrace();

			}

		}

		checkedOutConnections.removeAllElements();
		freeConnections.removeAllElements();
	}

	/**
	 * 같은 VM 상에 드라이버를 로딩한다.
	 *
	 * @return 생성된 Driver 를 반환한다.
	 * @exception ClassNotFoundException
	 *                Driver Class 를 찾을 수 없음.
	 * @exception IllegalAccessException
	 *                Driver Class 를 로딩할 수 없음
	 * @exception InstantiationException
	 */
	public Driver createDriver() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Builds a fresh driver instance by reflection, independent of what DriverManager has
		// registered.
		return (Driver) (Class.forName(m_pool.getDriver())).newInstance();
	}

	private final Connection openJdbcConnection() throws SQLException {
        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + alias);
		Connection con = null;
		String url2 = m_pool.getURL();
		log.debug("newConnectionByURL.... url: " + url2);
		// An empty URL is rejected before any driver is looked up.
		if (url2.length() == 0) {
			throw new SQLException("URL is null!");
		}
		boolean findDriver = false;
		boolean loadedURL = false;

		// URLs containing "weblogic" or "jeus", or starting with "forcs:", skip DriverManager and
		// use a directly created driver instance. Any failure in creating it or connecting leaves
		// loadedURL false and ends in "Can't load URL".
		if ((url2.indexOf("weblogic") >= 0) || (url2.indexOf("jeus") >= 0) || (url2.startsWith("forcs:"))) {
			log.debug("getConnection without DriverManager.");
			Driver driver = null;

			try {
				driver = createDriver();
			} catch (Throwable t) {
				log.error("Can't load driver '" + m_pool.getDriver() + "' : " + t.getMessage());
			}

			try {
				con = driver.connect(url2, this.properties);
				loadedURL = true;
			} catch (Throwable t) {
				log.error("Can't connection '" + m_pool.getDriver() + "' : " + t.getMessage());
			}

			if (!loadedURL) {
				throw new SQLException("Can't load URL :" + url2);
			}
			log.info("Opened a new connection by URL.");
			return con;
		}

		// A registered driver matches if its class name contains the configured name, or if both
		// share the package prefix up to the last dot of the registered name. For example,
		// registered "org.example.jdbc.Driver" has its last dot at 16, so configured
		// "org.example.jdbc.OtherDriver" matches on "org.example.jdbc".
		Enumeration drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver = (Driver) drivers.nextElement();

			String driverName = driver.getClass().getName();
			String bDriverName = m_pool.getDriver();

            int last = driverName.lastIndexOf(".");

            if ((driverName.indexOf(bDriverName) >= 0) || (driverName.regionMatches(0, bDriverName, 0, last))) {
				findDriver = true;
				log.debug(m_pool.getDriver() + " is acceptsURL :" + driver.acceptsURL(url2));

				// A matching driver connects only if it accepts the URL; the first one that does
				// ends the scan.
				if (driver.acceptsURL(url2)) {
					con = driver.connect(url2, this.properties);

					loadedURL = true;
				}
			}

			if (loadedURL)
				break;
		}

		// Fallback when no registered driver matched by name: instantiate the configured class
		// directly and try it once.
		if (!findDriver) {
			log.warn("Not Found Driver : " + m_pool.getDriver());
			Driver driver = null;

			try {
				driver = createDriver();
			} catch (Throwable t) {
				log.error("Can't load driver '" + m_pool.getDriver() + "' : " + t.getMessage());
			}

			if (driver != null) {
				log.debug(m_pool.getDriver() + " is acceptsURL :" + driver.acceptsURL(url2));
				if (driver.acceptsURL(url2)) {
					con = driver.connect(url2, this.properties);

					loadedURL = true;
				}
			}

		}

		// No name match and no connection gives "Not Found Driver"; a name match whose driver
		// refused the URL gives "Can't load URL".
		if ((!findDriver) && (!loadedURL))
			throw new SQLException("Not Found Driver :" + m_pool.getDriver());

		if (!loadedURL) {
			throw new SQLException("Can't load URL :" + url2);
		}
		log.info("Opened a new connection by URL.");
		return con;
	}

	/**
	 * 현재 설정되어 있는 커넥션 풀 중에 Free 상태의 커넥션을 반환한다.
	 *
	 * @return 현재 Free 상태의 커넥션이다.
	 * @exception SQLException
	 *                커넥션 실패
	 */
	public OZConnection getConnection() throws SQLException {

        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + alias);
		
		log.info("Request for connection received.");
		try {
			// The timeout is configured in seconds; 30 becomes 30000 ms.
			return waitForConnection(m_pool.getTimeout() * 1000);
		} catch (SQLException sqlEx) {
			log.error("Exception getting connection. : " + sqlEx.getMessage());
			throw sqlEx;
		}
	}

	private OZConnection waitForConnection(long timeOut) throws SQLException {

        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool-" + alias);

		long start = System.currentTimeMillis();
		long realTimeOut = timeOut;
		OZConnection cx = null;

		// The timeout is checked only after an attempt fails to produce a connection, so timeout 0
		// throws right after the first empty attempt without waiting.
		while (true) {
			cx = acquireConnection();
			long elapsedTime = System.currentTimeMillis() - start;
			long waitingTime = realTimeOut - elapsedTime;

			if (cx == null) {
				if (waitingTime <= 0L) {
					log.debug("Time-out while waiting for connection...");
					throw new SQLException("getConnection() timed-out");
				}
				
				// Sleeps 10 ms only while something is checked out; otherwise it retries at once,
				// since capacity may be held only by in-flight creations or closes.
				if (getCheckedOutCount() != 0) {
					try {
						Thread.sleep(10L);
					} catch (InterruptedException ex) {
					}
				}
			} else if (!isConnectionValid(cx)) {
				// isConnectionValid has already removed and closed the bad connection, so a fresh
				// one is opened directly. It is not checked again, and an exception from opening
				// it propagates to getConnection.
				log.info("Re-connect selected bad connection " +
						"from connection-pool");
				
				cx = createConnection();
			}

			if (cx != null) {
                synchronized (this) {
                    log.debug("Delivered connection from pool [" + cx.getSessionID() + "]");
                    log.debug(getStats());
                }
                break;
            }
		}

		return cx;
	}

	/**
	 * 주어진 커넥션이 유효한지 여부를 확인한다. 유효하지 않으면 커넥션을 닫는다.
	 *
	 * @param conToCheckVal
	 *            설정 커넥션에 대한 체크 상태이다.
	 * @return <code>OZConnection</code> 커넥션에 대한 유효성이다.
	 */
	private boolean isConnectionValid(OZConnection conToCheckVal) {
        // A closed connection is invalid. An open one idle longer than the max time (when that is
        // above 0) is invalid whether or not checking is enabled. With checking enabled, one idle
        // longer than the min time gets a test: for example, min 60 and max 600 with 90 s idle
        // runs the test query, and 700 s idle fails without it.
        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + 
            ".server.ConnectionPool-" + alias);
		
		boolean isValid = true;
		Connection conToCheck = conToCheckVal.getConnection();
		Statement testStmt = null;
		
		try {
			if (conToCheck.isClosed()) {
				isValid = false;
			} else {
				long currentTime = System.currentTimeMillis();
				if (!m_pool.getDoConnectionCheck()) {
					if ((m_pool.getDoConnectionCheckMaxTime() > 0)
							&& (currentTime > (conToCheckVal.getLastUsedTime() +
							m_pool.getDoConnectionCheckMaxTime() * 1000))) {
						log.debug("This Connection was over the check max time.");
						isValid = false;
					}
				} else if ((m_pool.getDoConnectionCheckMaxTime() > 0)
						&& (currentTime > (conToCheckVal.getLastUsedTime() +
						m_pool.getDoConnectionCheckMaxTime() * 1000))) {
					log.debug("This Connection was over the check max time.");
					isValid = false;
				} else if (currentTime > (conToCheckVal.getLastUsedTime() +
						m_pool.getDoConnectionCheckMinTime() * 1000)) {
					log.debug("Pooled Connection checking");
					testStmt = conToCheck.createStatement();
					
					if (m_pool.getTestQueryString().length() > 0) {
						log.debug("executing test query for pooled connection");
						// Statement.execute returns true only when the first result is a
						// ResultSet, so a test query that yields an update count marks the
						// connection invalid.
						isValid = testStmt.execute(m_pool.getTestQueryString());
					}
				}
			}
		} catch (SQLException sqlEx) {
			log.error("Pooled Connection is not okay", sqlEx);
			isValid = false;
		} finally {
			if (testStmt != null) {
				try {
					testStmt.close();
				} catch (SQLException sqlEx) {
				}
			}
			// Invalid connections leave the checked-out list and are closed directly, without the
			// close SQLs, ignoring any error.
			if (!isValid) {
				checkedOutConnections.remove(conToCheckVal);
				if (conToCheck != null) {
					try {
						conToCheck.close();
					} catch (Throwable t) {
					}
				}
			}
		}
		
		return isValid;
	}

	/**
	 * 풀에서 Free 상태의 커넥션을 꺼내거나, 최대 커넥션 수를 넘지 않으면 새 커넥션을 생성한다.
	 *
	 * @return 얻은 커넥션, 얻을 수 없으면 null 이다.
	 * @exception SQLException
	 */
	private OZConnection acquireConnection() throws SQLException {

		// When both limits are 0 there is no pooling: every request opens a new connection, and a
		// release closes it because a free size of 0 is already at initConns.
		if ((m_pool.getMaxConns() == 0) && (m_pool.getInitConns() == 0)) {

			return createConnection();
		}

		boolean createOne = false;
		OZConnection cx = null;
		synchronized (this) {
			if (freeConnections.size() > 0) {
				// Takes the most recently returned connection from the end of the list, so the
				// pool is reused last-in, first-out.
				cx = (OZConnection) freeConnections.lastElement();
				freeConnections.removeElementAt(freeConnections.size() - 1);
				checkedOutConnections.add(cx);
				return cx;
			}

			// maxConns 0 with a nonzero initConns allows unlimited creation. Otherwise in-flight
			// work counts too: with max 5, 3 checked out, 1 creating and 1 closing, 5 is not below
			// 5, so null is returned and the caller waits.
			if ((m_pool.getMaxConns() == 0) || (getCheckedOutCount() + pendingCreations + pendingCloses
                    < m_pool.getMaxConns())) {
				createOne = true;
			}
		}

		// Opening happens outside the monitor, so a slow connect does not block threads returning
		// or taking free connections.
		if (createOne) {
			cx = createConnection();
			return cx;
		}

		return null;
	}

	/**
	 * 주어진 받은 Connection을 닫아준다.
	 *
	 * @param c
	 *            닫어야 할 컨넥션
	 * @exception SQLException
	 */
	protected void closeConnection(Connection c) throws SQLException {
		// Close SQL failures are logged inside executeSqls rather than thrown, so c.close() is
		// still attempted.
		runCloseSqls(c);
		c.close();
	}

	/**
	 * 
	 * 커넥션을 닫기 전에 수행할 SQL 명령어들을 수행한다.
	 * 
	 *
	 * @param conn
	 */
	private void runCloseSqls(Connection conn) {
		executeSqls(conn, m_pool.getCloseSqls());
	}

	private void runInitSqls(Connection conn) {
		executeSqls(conn, m_pool.getInitSqls());
	}

	private void executeSqls(Connection conn, String sqls) {
		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + 
            ".server.ConnectionPool-" + alias);
		
		// Splits the string on ';' into separate statements.
		String[] tokens = splitSqls(sqls);
		int numTokens = tokens.length;

		if (numTokens == 0) {
			return;
		}
		Statement stmt = null;
		int result = 0;
		
		try {
			stmt = conn.createStatement();

			// All statements share one Statement, and the catch sits outside the loop, so the
			// first failure skips the rest. With "A;B;C" where B fails, C never runs.
			for (int i = 0; i < numTokens; ++i) {
				if (log.isDebugEnabled())
					log.debug("[" + tokens[i] + "] " + "Executing query.");
				
				result = stmt.executeUpdate(tokens[i]);
				
				log.info("[" + tokens[i] + "] " + "Executed query. Result : " + result);
			}
		} catch (SQLException sqlEx) {
			log.warn("Fail to execute queries.", sqlEx);
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException sqlEx) {
				}
		}
	}

	private String[] splitSqls(String sqls) {
		if ((sqls == null) || (sqls.trim().equals(""))) {
			return new String[0];
		}
		// StringTokenizer drops empty tokens, so "A;;B;" gives ["A","B"]. Tokens are not trimmed,
		// so whitespace around each one is kept.
		StringTokenizer st = new StringTokenizer(sqls, ";");
		Vector tokens = new Vector();

		while (st.hasMoreElements()) {
			tokens.addElement(st.nextToken());
		}

		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}
}
