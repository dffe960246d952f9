package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestDataBindCM;
import oz.framework.cp.message.FrameworkResponseDataBind;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * APIChannel derivative-OZFrameworkDataBind
 * 
 */
public class OZFrameworkDataBindAPI extends OZAPIChannel implements OZFrameworkConst {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".DataBind-API");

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
	public OZFrameworkDataBindAPI(String host, int port, String id, String pass, boolean secure) throws OZCPException {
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
	public OZFrameworkDataBindAPI(String host, int port, String id, String pass, boolean isHTTPS, boolean isHTTP) throws OZCPException {
		super(host, port, id, pass, isHTTPS, isHTTP);
	}

	/**
	 * Constructor
	 * 
	 * @param serverURL
	 *          The url of OZFramework Server
	 * @param id
	 *          The ID of OZFramework Admin
	 * @param pass
	 *          The Password of OZFramework Admin
	 * @param isHTTPS
	 *          true is secured connection, false is not secured connection
	 * @throws OZCPException
	 */
	public OZFrameworkDataBindAPI(String serverURL, String id, String pass, boolean isHTTPS) throws OZCPException {
		super(serverURL, id, pass, isHTTPS);
	}

	/**
	 * Constructor
	 * 
	 * @param serverURL
	 *          The url of OZFramework Server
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
	public OZFrameworkDataBindAPI(String serverURL, String id, String pass, boolean isHTTPS, boolean isHTTP) throws OZCPException {
		super(serverURL, id, pass, isHTTPS, isHTTP);
	}

	// --------------------------------------------------------------------------
	// DataBindConfiguration
	// --------------------------------------------------------------------------
	/**
	 * Returns DataBinding Configuration
	 * 
	 * @return SortProperties
	 * @throws OZCPException
	 */
	public SortProperties getDataBindConfigration() throws OZCPException {
		// Type 385 reads the data-binding settings. The connection is released even if the read
		// fails.
		FrameworkRequestDataBindCM req = new FrameworkRequestDataBindCM();
		FrameworkResponseDataBind res = null;
		try {
			connect();
			setUserInMessage(req);
			req.setType(GET_DATABIND_CONFIG);
			sendMessage(req);
			res = (FrameworkResponseDataBind) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e2) {
			}
		}
		// If no response was received, res is null and this throws.
		return res.getProperty();
	}

	// --------------------------------------------------------------------------
	// setDataBindConfiguration
	// --------------------------------------------------------------------------
	/**
	 * Sets DataBinding Configuration
	 * 
	 * @param prop
	 *          OZCP Configuration properties
	 * @throws OZCPException
	 */
	public void setDataBindConfiguration(SortProperties prop) throws OZCPException {
		FrameworkRequestDataBindCM req = new FrameworkRequestDataBindCM();
		FrameworkResponseDataBind res = null;
		try {
			connect();
			setUserInMessage(req);
			// Type 386 replaces the settings with prop. The response contents are not inspected.
			req.setType(SET_DATABIND_CONFIG);
			req.setProperty(prop);
			sendMessage(req);
			res = (FrameworkResponseDataBind) receiveMessage();
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e2) {
			}
		}
	}

	// --------------------------------------------------------------------------
	// MAIN
	// --------------------------------------------------------------------------
	public static void main(String[] args) {
		// Reads the data-binding settings from a local server on port 8003, prints each key, then
		// writes the same settings back unchanged.
		OZFrameworkDataBindAPI api = null;
		try {
			api = new OZFrameworkDataBindAPI("127.0.0.1", 8003, "admin", "admin", false);
			SortProperties prop = api.getDataBindConfigration();
			Vector allKey = prop.propertyNames();
			String key = null;
			for (int i = 0; i < allKey.size(); i++) {
				key = (String) allKey.elementAt(i);
				System.out.println("NAME:" + key + "\t= " + prop.getProperty(key));
			}
			api.setDataBindConfiguration(prop);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
