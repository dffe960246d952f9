/*
 * Client calls for the scheduler and repository side of a framework server, each running one
 * request and reply over the OZAPIChannel connection. Every method connects, stamps the user with
 * setUserInMessage, sets a request type and its fields, sends the message, casts the reply to the
 * matching response class and returns one value from it; release() then runs in a finally block
 * whatever the outcome. IOExceptions are turned into OZCPException, some after being logged
 * through the shared logger. main shows a sample call against a local server.
 */
package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestSchedulerCM;
import oz.framework.cp.message.FrameworkResponseScheduler;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repository.OZRepositoryConst;
import oz.framework.cp.message.repository.OZRepositoryRequestItemCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserID;
import oz.framework.cp.message.repository.OZRepositoryRequestUserLogin;
import oz.framework.cp.message.repository.OZRepositoryRequestUserPwdCM;
import oz.framework.cp.message.repository.OZRepositoryResponseItem;
import oz.framework.cp.message.repository.OZRepositoryResponseUserID;
import oz.framework.cp.message.repository.OZRepositoryResponseUserLogin;
import oz.framework.cp.message.repository.OZRepositoryResponseUserPwd;
import oz.framework.log.OZLogManager;
import oz.framework.odm.OdiEntry;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Framework External API for scheduled data modules and user checks
 */
public class OZFrameworkSchedulerAPI extends OZAPIChannel implements OZFrameworkConst, OZRepositoryConst {
	/**
	 * One logger shared by all instances; its name is the version-dependent log prefix followed by
	 * the Scheduler-API suffix.
	 */
	private final static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Scheduler-API");

	/**
	 * onRun is not read in this class; it is forwarded unchanged to the OZAPIChannel constructor.
	 */
	public OZFrameworkSchedulerAPI(String serverHost, int serverPort, String clientUser, String clientPassword,
			boolean onRun) throws OZCPException {
		super(serverHost, serverPort, clientUser, clientPassword, onRun);
	}

	public OZFrameworkSchedulerAPI(String serverUrl, String clientUser, String clientPassword, boolean onRun)
			throws OZCPException {
		super(serverUrl, clientUser, clientPassword, onRun);
	}

	public IDataModule setSettingScheduledDM(boolean isLocalSave, String folderPath, String categoryName,
			String reportName, Parameter[] reportParams, String fileName) throws OZCPException {
		FrameworkRequestSchedulerCM message = new FrameworkRequestSchedulerCM();
		FrameworkResponseScheduler replyMessage = null;
		try {
			connect();
			this.setUserInMessage(message);
			// All report details travel in one message: folderPath is sent as the group name and
			// fileName as the user result file name, and the reply carries the resulting data
			// module.
			message.setType(SET_USDM);
			message.setIsLocalSave(isLocalSave);
			message.setGroupName(folderPath);
			message.setCategoryName(categoryName);
			message.setReportName(reportName);
			message.setParameter(reportParams);
			message.setUserResultFileName(fileName);
			sendMessage(message);
			replyMessage = (FrameworkResponseScheduler) receiveMessage();
			return replyMessage.getDataModule();
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				release();
			} catch (IOException ie) {
			}
		}
	}

	/**
	 * Overrides the base login with a repository login request; the result is the check flag from
	 * the reply, so a refused login comes back as false rather than as an exception.
	 */
	@Override
	public boolean loginToServer() throws OZCPException {
		OZRepositoryRequestUserLogin message = new OZRepositoryRequestUserLogin();
		OZRepositoryResponseUserLogin replayMessage = null;
		int userID = 0;
		try {
			connect();
			this.setUserInMessage(message);
			message.setType(177);
			sendMessage(message);

			replayMessage = (OZRepositoryResponseUserLogin) receiveMessage();
			return replayMessage.getCheckLogin();
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				release();
			} catch (IOException ie) {
			}
		}
	}

	/**
	 * Check admin user
	 * 
	 * @param password
	 *            password of store admin
	 * @return true if password is correct
	 * @throws OZCPException
	 */

	public boolean checkAdmin(String password) throws OZCPException {
		OZRepositoryRequestUserPwdCM message = new OZRepositoryRequestUserPwdCM();
		OZRepositoryResponseUserPwd replayMessage = null;
		int userID = 0;
		try {
			connect();
			this.setUserInMessage(message);
			message.setType(REPOSITORY_CHECK_USERPWD);
			// The user id is a fixed value, not looked up, so the password is always checked
			// against that one account.
			message.setUserId(1048576);
			message.setPassword(password);
			sendMessage(message);

			replayMessage = (OZRepositoryResponseUserPwd) receiveMessage();
			return replayMessage.getCheckPwd();
		} catch (IOException ie) {
			// This path logs the IOException before wrapping it, unlike setSettingScheduledDM and
			// getUserIdFromName.
			log.error("Error occured during check user password", ie);
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				release();
			} catch (IOException ie) {
			}
		}
	}

	/**
	 * Get user's userID
	 * 
	 * @param userName
	 *            name of user
	 * @return userId
	 * @throws OZCPException
	 */

	public int getUserIdFromName(String userName) throws OZCPException {
		OZRepositoryRequestUserID message = new OZRepositoryRequestUserID();
		OZRepositoryResponseUserID replayMessage = null;
		try {
			connect();
			this.setUserInMessage(message);

			message.setType(110);
			// Only the name is sent and the numeric id comes back in the reply, so each lookup
			// costs a full connect and release.
			message.setUserName(userName);
			sendMessage(message);

			replayMessage = (OZRepositoryResponseUserID) receiveMessage();
			return replayMessage.getUserId();
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				release();
			} catch (IOException ie) {
			}
		}
	}

	public OdiEntry[] getODIList(String folderPath, String reportName) throws OZCPException {
		OZRepositoryRequestItemCM message = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem replayMessage = null;
		this.setUserInMessage(message);
		try {
			connect();
			this.setUserInMessage(message);

			message.setType(178);
			// The request fields are reused: folderPath goes in as the item name and reportName as
			// the category name.
			message.setItemName(folderPath);
			message.setCategoryName(reportName);

			sendMessage(message);

			replayMessage = (OZRepositoryResponseItem) receiveMessage();
			return replayMessage.getODIList();
		} catch (IOException ie) {
			log.error("IO Error occured getting OZ Report from server ", ie);
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				release();
			} catch (IOException ie) {
			}
		}
	}

	public static void main(String[] args) {
		try {
			OZFrameworkSchedulerAPI config = new OZFrameworkSchedulerAPI("127.0.0.1", 8004, "admin", "admin", false);
			Parameter[] reportParams = new Parameter[3];
			reportParams[0] = new Parameter("sql", "select * from ganttest");
			reportParams[1] = new Parameter("p1", "30");
			reportParams[2] = new Parameter("p2", "-1");

			// isLocalSave is true, and both the folder path and the category are the root "/".
			config.setSettingScheduledDM(true, "/", "/", "DateScript1.odi", reportParams, "DateScript.sdm");
		} catch (OZCPException e) {
		}
	}
	
}
