package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestDACCM;
import oz.framework.cp.message.FrameworkResponseDAC;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.dac.DACInfo;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZFrameworkDACAPI
 * 
 */
public class OZFrameworkDACAPI extends OZAPIChannel implements OZFrameworkConst {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".DAC-API");

	/**
	 * Constructor
	 * 
	 * @param ipAddress
	 * @param port
	 * @param id
	 * @param pass
	 * @param isTCP
	 * @throws OZCPException
	 */
	public OZFrameworkDACAPI(String ipAddress, int port, String id, String pass, boolean isTCP) throws OZCPException {
		super(ipAddress, port, id, pass, isTCP);
	}

	/**
	 * Constructor
	 * 
	 * @param serverURL
	 * @param id
	 * @param pass
	 * @param isHTTPS
	 * @throws OZCPException
	 */
	public OZFrameworkDACAPI(String serverURL, String id, String pass, boolean isHTTPS) throws OZCPException {
		super(serverURL, id, pass, isHTTPS);
	}
	
	/**
	 * insert row
	 * 
	 * @param info : insert information
	 * @return
	 * @throws OZCPException
	 */
	public int insertRow(DACInfo info) throws OZCPException {
		// Type 1000 inserts. The return value is always 0, whatever the server replies.
		FrameworkRequestDACCM request = new FrameworkRequestDACCM();
		FrameworkResponseDAC response = null;

		try {
			// connect
			connect();

			setUserInMessage(request);
			
			// request

			request.setType(INSERT_ROW);
			request.setTransaction(info);
			
			sendMessage(request);
			// response
			response = (FrameworkResponseDAC) receiveMessage();
			
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e2) {
			}
		}
		return 0;
	}
	
	/**
	 * delete row
	 * 
	 * @param info : delete information
	 * @return
	 * @throws OZCPException
	 */
	public int deleteRow(DACInfo info) throws OZCPException{
		// Type 1001 deletes. It always returns 0, and only transport failures surface, as
		// OZCPException.
		FrameworkRequestDACCM request = new FrameworkRequestDACCM();
		FrameworkResponseDAC response = null;

		try {
			// connect
			connect();
			
			setUserInMessage(request);
			
			// request
			request.setType(DELETE_ROW);
			request.setTransaction(info);
			
			sendMessage(request);
			// response
			response = (FrameworkResponseDAC) receiveMessage();
			
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e2) {
			}
		}
		return 0;
	}
	
	/**
	 * update row
	 * 
	 * @param info : Update information
	 * @return
	 * @throws OZCPException
	 */
	public int updateRow(DACInfo info) throws OZCPException{
		// Type 1002 updates. It always returns 0, and the response is read only to complete the
		// exchange.
		FrameworkRequestDACCM request = new FrameworkRequestDACCM();
		FrameworkResponseDAC response = null;

		try {
			// connect
			connect();
			
			setUserInMessage(request);
			
			// request
			request.setType(UPDATE_ROW);
			request.setTransaction(info);
			
			sendMessage(request);
			// response
			response = (FrameworkResponseDAC) receiveMessage();
			
		} catch (IOException e) {
			throw new OZCPException(e.getMessage());
		} finally {
			try {
				release();
			} catch (IOException e2) {
			}
		}
		return 0;
		
	}

}
