package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestCacheCM;
import oz.framework.cp.message.FrameworkResponseCache;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZFramework Cache API
 * 
 */
public class OZFrameworkCacheAPI extends OZAPIChannel implements OZFrameworkConst {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Cache-API");

	/**
	 * Constructor
	 * 
	 * @param host
	 *          The host of OZFramework Server
	 * @param port
	 *          The port of OZFraemwork Server
	 * @param id
	 *          The ID of OZFramework Admin
	 * @param pass
	 *          The Password of OZFramework Admin
	 * @param secure
	 *          true is secured connection, false is not secured connection
	 * @throws OZCPException
	 */
	public OZFrameworkCacheAPI(String host, int port, String id, String pass, boolean secure) throws OZCPException {
		super(host, port, id, pass, secure);
	}

	/**
	 * Constructor
	 * 
	 * @param host
	 *          The host of OZFramework Server
	 * @param port
	 *          The port of OZFraemwork Server
	 * @param id
	 *          The ID of OZFramework Admin
	 * @param pass
	 *          The Password of OZFramework Admin
	 * @param isHTTPS
	 *          true is secured connection, false is not secured connection
	 * @param isHTTP
	 *          true is HTTP connection
	 * @throws OZCPException
	 */
	public OZFrameworkCacheAPI(String host, int port, String id, String pass, boolean isHTTPS, boolean isHTTP) throws OZCPException {
		super(host, port, id, pass, isHTTPS, isHTTP);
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
	 *          true is sedure connection, false is not secured connection
	 * @throws OZCPException
	 */
	public OZFrameworkCacheAPI(String serverURL, String id, String pass, boolean isHTTPS) throws OZCPException {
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
	 *          true is secured connection, false is not secured connection
	 * @param isHTTP
	 *          true is HTTP connection
	 * @throws OZCPException
	 */
	public OZFrameworkCacheAPI(String serverURL, String id, String pass, boolean isHTTPS, boolean isHTTP) throws OZCPException {
		super(serverURL, id, pass, isHTTPS, isHTTP);
	}
//--------------------------------------------------------------------------
// CacheConfiguration
//--------------------------------------------------------------------------
/**
 * Returns cache configuration
 * 
 * @return SortProperties
 * @throws OZCPException
 */
	public SortProperties getCacheConfiguration() throws OZCPException {
		// Request type 420 reads the configuration. The connection is opened and released for each
		// call.
		FrameworkRequestCacheCM req = new FrameworkRequestCacheCM();
		FrameworkResponseCache res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(GET_CACHE_CONFIG);
			sendMessage(req);
			res = (FrameworkResponseCache) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				// Errors from release are ignored, so a failure while closing never hides the
				// result or the original exception.
				release();
			} catch (IOException e2) {
			}
		}
		// If the server returns no response, res is null and this line throws.
		return res.getProperty();
	}
//--------------------------------------------------------------------------
// CacheConfiguration
//--------------------------------------------------------------------------
/**
 * Sets Cache configuration
 * 
 * @param prop
 *          SortProperties
 * @throws OZCPException
 */
	public void setCacheConfiguration(SortProperties prop) throws OZCPException {
		FrameworkRequestCacheCM req = new FrameworkRequestCacheCM();
		FrameworkResponseCache res = null;
		try {
			connect();
			setUserInMessage(req);
			// Type 421 writes the whole property set. The response is read only to complete the
			// exchange, and its contents are not checked.
			req.setType(SET_CACHE_CONFIG);
			req.setProperty(prop);
			sendMessage(req);
			res = (FrameworkResponseCache) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e2) {
			}
		}
	}
//--------------------------------------------------------------------------
// deleteCachedData
//--------------------------------------------------------------------------
/**
 * Deletes cached data 
 * 
 * @param cacheKey The cache key 
 * @throws OZCPException
 */
	public void deleteCachedData(String cacheKey) throws OZCPException {
		FrameworkRequestCacheCM req = new FrameworkRequestCacheCM();
		FrameworkResponseCache res = null;
		try {
			connect();
			setUserInMessage(req);
			// Type 1100 removes the cached entry for this key. No result is returned to the
			// caller.
			req.setType(DELETE_CACHE_DATA);
			req.setCacheKey(cacheKey);
			sendMessage(req);
			res = (FrameworkResponseCache) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e2) {
			}
		}
	}

}
