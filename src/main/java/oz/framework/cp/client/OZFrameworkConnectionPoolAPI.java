package oz.framework.cp.client;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestConnectionPoolCM;
import oz.framework.cp.message.FrameworkResponseConnectionPool;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.ConnectionPoolStatus;

/**
 * APIChannel derivative-OZFrameworkConnectionPool
 * 
 */
public class OZFrameworkConnectionPoolAPI extends OZAPIChannel implements OZFrameworkConst {

	/**
	 * Constructor
	 * 
	 * @param ipAddress
	 *          The IP address of OZFramework Server
	 * @param port
	 *          The port of OZFraemwork Server
	 * @param id
	 *          The ID of OZFramework Admin
	 * @param pass
	 *          The Password of OZFramework Admin
	 * @param isTCP
	 *          true is TCP connection, false is HTTP connection
	 * @throws OZCPException
	 */
	public OZFrameworkConnectionPoolAPI(String ipAddress, int port, String id, String pass, boolean isTCP) throws OZCPException {
		super(ipAddress, port, id, pass, isTCP);
	}

	/**
	 * Constructor
	 * 
	 * @param ipAddress
	 *          The IP address of OZFramework Server
	 * @param port
	 *          The port of OZFraemwork Server
	 * @param id
	 *          The ID of OZFramework Admin
	 * @param pass
	 *          The Password of OZFramework Admin
	 * @param isTCP
	 *          true is TCP connection
	 * @param isHTTPS
	 *          true is Secured connection, flase is non secured connection
	 * @throws OZCPException
	 */
	public OZFrameworkConnectionPoolAPI(String ipAddress, int port, String id, String pass, boolean isTCP, boolean isHTTPS) throws OZCPException {
		super(ipAddress, port, id, pass, isTCP, isHTTPS);
	}

	/**
	 * Constructor
	 * 
	 * @param serverURL
	 *          The URL of OZFramework Server
	 * @param id
	 *          The ID of OZFramework Admin
	 * @param pass
	 *          The Password of OZFramework Admin
	 * @param isHTTPS
	 *          true is Secured connection, false is non secured connection
	 * @throws OZCPException
	 */
	public OZFrameworkConnectionPoolAPI(String serverURL, String id, String pass, boolean isHTTPS) throws OZCPException {
		super(serverURL, id, pass, isHTTPS);
	}

	/**
	 * Constructor
	 * 
	 * @param serverURL
	 *          The URL of OZFramework Server
	 * @param id
	 *          The ID of OZFramework Admin
	 * @param pass
	 *          The Password of OZFramework Admin
	 * @param isHTTPS
	 *          true is Secured connection, false is non secured connection
	 * @param isHTTP
	 *          true is HTTP connection
	 * @throws OZCPException
	 */
	public OZFrameworkConnectionPoolAPI(String serverURL, String id, String pass, boolean isHTTPS, boolean isHTTP) throws OZCPException {
		super(serverURL, id, pass, isHTTPS, isHTTP);
	}

	/**
	 * Get Pool Information
	 * 
	 * @param alias : pool nickname
	 * @return ConnectionPoolInfo
	 * @throws OZCPException
	 */
	public ConnectionPoolInfo getPoolInfo(String alias) throws OZCPException {
		// Type 400 looks up one pool by alias. Like every method here, it opens a fresh connection
		// and always releases it in finally.
		FrameworkRequestConnectionPoolCM req = new FrameworkRequestConnectionPoolCM();
		FrameworkResponseConnectionPool res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(GET_POOL_INFO);
			req.setAlias(alias);
			sendMessage(req);
			res = (FrameworkResponseConnectionPool) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e) {
			}
		}
		// res is null here only if receiveMessage returned null, in which case this throws.
		return res.getPoolInfo();
	}

	/**
	 * Get Pool Status List
	 * 
	 * @return ConnectionPoolStatus[]
	 * @throws OZCPException
	 */
	public ConnectionPoolStatus[] getPoolStatusList() throws OZCPException {
		// Type 401 returns the status of every pool.
		FrameworkRequestConnectionPoolCM req = new FrameworkRequestConnectionPoolCM();
		FrameworkResponseConnectionPool res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(GET_POOL_STATUS_LIST);
			sendMessage(req);
			res = (FrameworkResponseConnectionPool) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e) {
			}
		}
		return res.getPoolStatusList();
	}

	/**
	 * Get Pool Information List
	 * 
	 * @return ConnectionPoolInfo[]
	 * @throws OZCPException
	 */
	public ConnectionPoolInfo[] getPoolInfoList() throws OZCPException {
		// Type 402 returns the configuration of every pool.
		FrameworkRequestConnectionPoolCM req = new FrameworkRequestConnectionPoolCM();
		FrameworkResponseConnectionPool res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(GET_POOL_INFO_LIST);
			sendMessage(req);
			res = (FrameworkResponseConnectionPool) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e) {
			}
		}
		return res.getPoolInfoList();
	}

	/**
	 * Add Connection Pool
	 * 
	 * @param info : Pool Information 
	 * @throws OZCPException
	 */
	public void addPool(ConnectionPoolInfo info) throws OZCPException {
		// Type 403 adds a pool. The reply is read to finish the exchange, and its contents are
		// ignored.
		FrameworkRequestConnectionPoolCM req = new FrameworkRequestConnectionPoolCM();
		FrameworkResponseConnectionPool res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(ADD_POOL);
			req.setPoolInfo(info);
			sendMessage(req);
			res = (FrameworkResponseConnectionPool) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Remove Connection Pool
	 * 
	 * @param alias : pool nickname 
	 * @throws OZCPException
	 */
	public void removePool(String alias) throws OZCPException {
		// Type 404 removes the pool with this alias.
		FrameworkRequestConnectionPoolCM req = new FrameworkRequestConnectionPoolCM();
		FrameworkResponseConnectionPool res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(REMOVE_POOL);
			req.setAlias(alias);
			sendMessage(req);
			res = (FrameworkResponseConnectionPool) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Save Connection Pools 
	 * 
	 * @throws OZCPException
	 */
	public void save() throws OZCPException {
		// Type 405 asks the server to save its pools.
		FrameworkRequestConnectionPoolCM req = new FrameworkRequestConnectionPoolCM();
		FrameworkResponseConnectionPool res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(SAVE);
			sendMessage(req);
			res = (FrameworkResponseConnectionPool) receiveMessage();
			// release runs here and again in finally, so it must tolerate being called twice. An
			// IOException from this first call is reported as OZCPException.
			release();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e) {
			}
		}
	}

}
