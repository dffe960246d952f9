package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestParameterCM;
import oz.framework.cp.message.FrameworkRequestRepositoryCM;
import oz.framework.cp.message.FrameworkResponseParameter;
import oz.framework.cp.message.FrameworkResponseRepository;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repository.OZRepositoryConst;
import oz.framework.cp.message.repository.OZRepositoryRequestAuthority;
import oz.framework.cp.message.repository.OZRepositoryRequestAuthorityCM;
import oz.framework.cp.message.repository.OZRepositoryRequestCategory;
import oz.framework.cp.message.repository.OZRepositoryRequestCategoryCM;
import oz.framework.cp.message.repository.OZRepositoryRequestCategoryListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestGroup;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupAdmin;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupAdminCM;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupCM;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupList;
import oz.framework.cp.message.repository.OZRepositoryRequestGroupListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestInfoByItemCM;
import oz.framework.cp.message.repository.OZRepositoryRequestItem;
import oz.framework.cp.message.repository.OZRepositoryRequestItemCM;
import oz.framework.cp.message.repository.OZRepositoryRequestItemCheckCM;
import oz.framework.cp.message.repository.OZRepositoryRequestItemIndexCM;
import oz.framework.cp.message.repository.OZRepositoryRequestItemListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUser;
import oz.framework.cp.message.repository.OZRepositoryRequestUserCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserDescCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserIDCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserListCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserLoginCM;
import oz.framework.cp.message.repository.OZRepositoryRequestUserPwdCM;
import oz.framework.cp.message.repository.OZRepositoryResponseAuthority;
import oz.framework.cp.message.repository.OZRepositoryResponseCategory;
import oz.framework.cp.message.repository.OZRepositoryResponseCategoryList;
import oz.framework.cp.message.repository.OZRepositoryResponseGroup;
import oz.framework.cp.message.repository.OZRepositoryResponseGroupAdmin;
import oz.framework.cp.message.repository.OZRepositoryResponseGroupList;
import oz.framework.cp.message.repository.OZRepositoryResponseInfoByItem;
import oz.framework.cp.message.repository.OZRepositoryResponseItem;
import oz.framework.cp.message.repository.OZRepositoryResponseItemCheck;
import oz.framework.cp.message.repository.OZRepositoryResponseItemIndex;
import oz.framework.cp.message.repository.OZRepositoryResponseItemList;
import oz.framework.cp.message.repository.OZRepositoryResponseUser;
import oz.framework.cp.message.repository.OZRepositoryResponseUserDesc;
import oz.framework.cp.message.repository.OZRepositoryResponseUserID;
import oz.framework.cp.message.repository.OZRepositoryResponseUserList;
import oz.framework.cp.message.repository.OZRepositoryResponseUserLogin;
import oz.framework.cp.message.repository.OZRepositoryResponseUserPwd;
import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryCategoryImpl;
import oz.framework.repository.RepositoryCategoryList;
import oz.framework.repository.RepositoryGroupImpl;
import oz.framework.repository.RepositoryGroupList;
import oz.framework.repository.RepositoryHistoryList;
import oz.framework.repository.RepositoryItemImpl;
import oz.framework.repository.RepositoryItemList;
import oz.framework.repository.RepositoryUser;
import oz.framework.repository.UserList;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Extends the channel class for connecting, sending and receiving. It implements the two constant
 * interfaces so their constants can be used without qualification, as checkUserPwd does with
 * REPOSITORY_CHECK_USERPWD. Every other type code passed to setType in this class is written as a
 * literal.
 */
public class OZFrameworkRepositoryAPI extends OZAPIChannel implements
		OZFrameworkConst,OZRepositoryConst {

	/**
	 * is the current document an eform? the default value is false; this value
	 * is filled in by getDirectItem from the response environment.
	 */
	public boolean m_isEform = false;

	/**
	 * multi screen license value for this client. this value is filled in by
	 * getDirectItem from the response environment.
	 */
	public int m_nMultiScreenLic = 0;

	/**
	 * A single static logger shared by all instances. Its name is the framework log version prefix
	 * followed by ".Repository-API", so log configuration has to target that combined name. Most
	 * catch blocks below write to it before wrapping the failure.
	 */
	private static final OZLog	logger6					= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Repository-API");

	/**
	 * Connects by explicit host and port. Like the other three constructors, it only forwards its
	 * arguments to the matching OZAPIChannel constructor and adds no state of its own, so any
	 * OZCPException comes from the superclass.
	 */
	public OZFrameworkRepositoryAPI(String server, int port, String user, String password,
			boolean persistable) throws OZCPException {
		super(server, port, user, password, persistable);

	}

	/**
	 * Host and port form with one extra flag, forwarded to the superclass as useSSL.
	 */
	public OZFrameworkRepositoryAPI(String server, int port, String user, String password,
			boolean persistable, boolean useSSL) throws OZCPException {
		super(server, port, user, password, persistable, useSSL);

	}
	/**
	 * Reaches the server through a server group name instead of a host and port; the credentials
	 * and persistable flag are forwarded unchanged.
	 */
	public OZFrameworkRepositoryAPI(String serverGroup, String user, String password,
			boolean persistable) throws OZCPException {
		super(serverGroup, user, password, persistable);

	}

	/**
	 * Server group form that also forwards the useSSL flag.
	 */
	public OZFrameworkRepositoryAPI(String serverGroup, String user, String password,
			boolean persistable, boolean useSSL) throws OZCPException {
		super(serverGroup, user, password, persistable, useSSL);

	}

	/**
	 * Sends the whole SortProperties set under type code 701. The reply is received so the
	 * exchange completes, but nothing from it is returned. getRepositoryConfig uses the same two
	 * message classes with code 700 to read the settings back.
	 */
	public void setRepositoryConfig(SortProperties ezrb) throws OZCPException {
		FrameworkRequestRepositoryCM  ercm = new FrameworkRequestRepositoryCM();
		FrameworkResponseRepository rcm = null;
		
		try {
			connect();
			// Credentials go onto the request before the type code and payload are set; every
			// method in this class keeps that order.
			setUserInMessage(ercm);
			ercm.setType(701);
			ercm.setProperty(ezrb);
		
			sendMessage(ercm);
			// The cast expects a FrameworkResponseRepository; any other reply type raises
			// ClassCastException, which this method does not catch.
			rcm = (FrameworkResponseRepository)receiveMessage();
			release();
		} catch (IOException e) {
			logger6.error("Error occured during repository config setting", e);
			throw new OZCPException(e.getMessage());
		}
	}
	
	/**
	 * Reads the server's repository settings. The request carries only credentials and type code
	 * 700, and the property set from the reply is returned.
	 */
	public SortProperties getRepositoryConfig()throws OZCPException {
		FrameworkRequestRepositoryCM  ercm = new FrameworkRequestRepositoryCM();
		FrameworkResponseRepository rcm = null;
		
		try {
			connect();
			setUserInMessage(ercm);
			ercm.setType(700);
		
			sendMessage(ercm);
			rcm = (FrameworkResponseRepository)receiveMessage();
			release();
		} catch (IOException e) {
			logger6.error("Error occured during creat user", e);
			throw new OZCPException(e.getMessage());
		}
		


		// The return sits after the try because the catch always throws, so this line runs only
		// once a reply has been received and the channel released.
		return rcm.getProperty();
	}

	// add a new user with the detailed info
	public int createUser(String userName, String password, int groupID, String description)
			throws OZCPException {
		// Creates a user with code 100 from a name, password, group id and description, and
		// returns the new user's id taken from the reply. The groupID argument places the user in
		// a group at creation; updateGroupIdOfUser and addUserToGroup change membership later.
		OZRepositoryRequestUserCM createUR = new OZRepositoryRequestUserCM();
		OZRepositoryResponseUser createUS = null;
		try {
			connect();
			setUserInMessage(createUR);
			createUR.setType(100);
			createUR.setUserName(userName);
			createUR.setPassword(password);
			createUR.setGroupId(groupID);
			createUR.setDescription(description);

			sendMessage(createUR);
			createUS = (OZRepositoryResponseUser) receiveMessage();
			// The id is captured before release() so the return inside the try hands back the
			// value from this reply.
			int result=createUS.getUserId();
			release();
			return result;		
		} catch (IOException e) {
			logger6.error("Error occured during creat user", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// delete a user with the given ID
	public void deleteUser(int userID) throws OZCPException {
		// Deletes by user id with code 101. The method waits for the reply but reads none of its
		// content.
		OZRepositoryRequestUserCM deleteUR = new OZRepositoryRequestUserCM();
		OZRepositoryResponseUser deleteUS = null;
		try {
			connect();
			setUserInMessage(deleteUR);
			deleteUR.setType(101);
			deleteUR.setUserId(userID);
			
			sendMessage(deleteUR);
			deleteUS = (OZRepositoryResponseUser) receiveMessage();
			release();
		} catch (IOException e) {
			logger6.error("Error occured during delete user", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// update the name of the user with the given ID
	public void updateUserName(int userID, String name)
			throws OZCPException {
		// Renames a user with code 143; only the id and the new name are set on the request.
		OZRepositoryRequestUserCM updateUR = new OZRepositoryRequestUserCM();
		OZRepositoryResponseUser updateUS = null;
		try {
			connect();
			setUserInMessage(updateUR);
			updateUR.setType(143);
			updateUR.setUserId(userID);
			updateUR.setUserName(name);

			sendMessage(updateUR);
			updateUS = (OZRepositoryResponseUser) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during update user", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// use user id to get user name
	public String getUserNameByID(int userID) throws OZCPException {
		// Reverse of getUserIdbyName: sends the id with code 173 and returns the name field of the
		// user reply.
		OZRepositoryRequestUserCM findUR = new OZRepositoryRequestUserCM();
		OZRepositoryResponseUser findUS = null;
		try {
			connect();
			setUserInMessage(findUR);
			findUR.setType(173);
			findUR.setUserId(userID);

			sendMessage(findUR);
			findUS = (OZRepositoryResponseUser) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during find user name", e);
			throw new OZCPException(e.getMessage());
		}
		return findUS.getUserName();
	}

	// disable user to login
	public void disableUserLogin(String userName)
			throws OZCPException {
		// Turns login off by user name rather than by id, using code 104. enableUserLogin sends
		// the same request with code 105.
		OZRepositoryRequestUserLoginCM logoutUR = new OZRepositoryRequestUserLoginCM();
		OZRepositoryResponseUserLogin LogoutUS = null;
		try {
			connect();
			setUserInMessage(logoutUR);
			logoutUR.setType(104);
			logoutUR.setUserName(userName);

			sendMessage(logoutUR);
			LogoutUS = (OZRepositoryResponseUserLogin) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during disable user login state", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// set the user default login state
	public void updateLoginDefault(int loginD) throws OZCPException {
		// Sends only the value loginD with code 156. No user id or name is set, so this method
		// does not tie the request to a particular user.
		OZRepositoryRequestUserLoginCM updateUR = new OZRepositoryRequestUserLoginCM();
		OZRepositoryResponseUserLogin updateUS = null;
		try {
			connect();
			setUserInMessage(updateUR);
			updateUR.setType(156);
			updateUR.setLoginDVal(loginD);

			sendMessage(updateUR);
			updateUS = (OZRepositoryResponseUserLogin) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during disable user login state", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// enable the user to login
	public void enableUserLogin(String userName)
			throws OZCPException {
		// Counterpart of disableUserLogin; it differs only in code 105.
		OZRepositoryRequestUserLoginCM LoginUR = new OZRepositoryRequestUserLoginCM();
		OZRepositoryResponseUserLogin LoginUS = null;
		try {
			connect();
			setUserInMessage(LoginUR);
			LoginUR.setType(105);
			LoginUR.setUserName(userName);

			sendMessage(LoginUR);
			LoginUS = (OZRepositoryResponseUserLogin) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during enable user login state", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// user logout
	public void userLogout(int uid) throws OZCPException {
		// Logs out by numeric user id with code 189. isUserLogin queries the same user with code
		// 190.
		OZRepositoryRequestUserLoginCM LogoutUR = new OZRepositoryRequestUserLoginCM();
		OZRepositoryResponseUserLogin LogoutUS = null;
		try {
			connect();
			setUserInMessage(LogoutUR);
			LogoutUR.setType(189);
			LogoutUR.setUserId(uid);

			sendMessage(LogoutUR);
			LogoutUS = (OZRepositoryResponseUserLogin) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during enable user login state", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// check whether the user is login
	public boolean isUserLogin(int uid) throws OZCPException {
		// Returns the reply's getCheckLogin flag for the given id.
		OZRepositoryRequestUserLoginCM checkUR = new OZRepositoryRequestUserLoginCM();
		OZRepositoryResponseUserLogin checkUS = null;
		try {
			connect();
			setUserInMessage(checkUR);
			checkUR.setType(190);
			checkUR.setUserId(uid);

			sendMessage(checkUR);
			checkUS = (OZRepositoryResponseUserLogin) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during enable user login state", e);
			throw new OZCPException(e.getMessage());
		}
		return checkUS.getCheckLogin();
	}

	// check user password
	public boolean checkUserPwd(int userID, String pwd) throws OZCPException {
		// Sends the id and the password string as given with the password message class. The
		// boolean comes from the reply's getCheckPwd; no comparison happens on this side.
		OZRepositoryRequestUserPwdCM checkUPR = new OZRepositoryRequestUserPwdCM();
		OZRepositoryResponseUserPwd checkUPS = null;
		try {
			connect();
			setUserInMessage(checkUPR);
			// The only request in the class whose type is a named interface constant instead of a
			// literal.
			checkUPR.setType(REPOSITORY_CHECK_USERPWD);
			checkUPR.setUserId(userID);
			checkUPR.setPassword(pwd);

			sendMessage(checkUPR);
			checkUPS = (OZRepositoryResponseUserPwd) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during check user password", e);
			throw new OZCPException(e.getMessage());
		}
		return checkUPS.getCheckPwd();
	}

	// update user password
	public void updateUserPwd(int userID, String pwd) throws OZCPException {
		// Changes userID's password with code 103. Unlike the other update methods, it reads data
		// back from the reply: the environment's password replaces the inherited passwd field.
		OZRepositoryRequestUserPwdCM updateUPR = new OZRepositoryRequestUserPwdCM();
		OZRepositoryResponseUserPwd updateUPS = null;
		try {
			connect();
			setUserInMessage(updateUPR);
			updateUPR.setType(103);
			updateUPR.setUserId(userID);
			updateUPR.setPassword(pwd);

			sendMessage(updateUPR);
			updateUPS = (OZRepositoryResponseUserPwd) receiveMessage();

			// keep the channel's password in step with the server
			passwd = updateUPS.getEnvironment().getPasswd();

			// passwd is assigned before release() and only after a reply has arrived, so a failed
			// exchange leaves the previous channel password in place.
			release();
		} catch (IOException e) {
			logger6.error("Error occured during change user password", e);
			throw new OZCPException(e.getMessage());
		}
	}

	// update user description
	public void updateUserDescription(int userID, String desc)
			throws OZCPException {
		// Writes a new description with code 107. getUserDescription reads it back with code 108
		// through the same message classes.
		OZRepositoryRequestUserDescCM updateUDR = new OZRepositoryRequestUserDescCM();
		OZRepositoryResponseUserDesc updateUDS = null;
		try {
			connect();
			setUserInMessage(updateUDR);
			updateUDR.setType(107);
			updateUDR.setUserId(userID);
			updateUDR.setDescription(desc);

			sendMessage(updateUDR);
			updateUDS = (OZRepositoryResponseUserDesc) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during change user description", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// get user description
	public String getUserDescription(int userID) throws OZCPException {
		// Returns the description string the reply carries for userID.
		OZRepositoryRequestUserDescCM descUR = new OZRepositoryRequestUserDescCM();
		OZRepositoryResponseUserDesc descUS = null;
		try {
			connect();
			setUserInMessage(descUR);
			descUR.setType(108);
			descUR.setUserId(userID);

			sendMessage(descUR);
			descUS = (OZRepositoryResponseUserDesc) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get user description", e);
			throw new OZCPException(e.getMessage());
		}
		return descUS.getDescription();
	}

	// get group id of user
	public int getGroupIdOfUser(int userID) throws OZCPException {
		// Code 109 on the user-id message class. The answer is read from getGroupId, not
		// getUserId, even though the request only sets a user id.
		OZRepositoryRequestUserIDCM groupIDUR = new OZRepositoryRequestUserIDCM();
		OZRepositoryResponseUserID groupIDUS = null;
		try {
			connect();
			setUserInMessage(groupIDUR);
			groupIDUR.setType(109);
			groupIDUR.setUserId(userID);

			sendMessage(groupIDUR);
			groupIDUS = (OZRepositoryResponseUserID) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get group id of user", e);
			throw new OZCPException(e.getMessage());
		}
		return groupIDUS.getGroupId();
	}

	// get user id by name
	public int getUserIdbyName(String userName) throws OZCPException {
		// Looks a user up by name with code 110, on the same message class as getGroupIdOfUser,
		// and returns the reply's user id.
		OZRepositoryRequestUserIDCM findIDR = new OZRepositoryRequestUserIDCM();
		OZRepositoryResponseUserID findIDS = null;
		try {
			connect();
			setUserInMessage(findIDR);
			findIDR.setType(110);
			findIDR.setUserName(userName);

			sendMessage(findIDR);
			findIDS = (OZRepositoryResponseUserID) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get User id by name", e);
			throw new OZCPException(e.getMessage());
		}
		return findIDS.getUserId();
	}

	/**
	 * Update the group id of user to the argument group id or join a
	 * particular user to a group.
	 * 
	 * @param groupID
	 *            int -- id of the group one wish to update
	 * @param userID
	 *            int -- user id one wish to update
	 */
	public void updateGroupIdOfUser(int groupID, int userID) throws OZCPException {
		// Code 111 with the group id set before the user id. The group id is also the first
		// parameter here, as in addUserToGroup; removeUserFromGroup takes the user id first.
		OZRepositoryRequestUserIDCM updateGIDUR = new OZRepositoryRequestUserIDCM();
		OZRepositoryResponseUserID updateGIDUS = null;
		try {
			connect();
			setUserInMessage(updateGIDUR);
			updateGIDUR.setType(111);
			updateGIDUR.setGroupId(groupID);
			updateGIDUR.setUserId(userID);

			sendMessage(updateGIDUR);
			updateGIDUS = (OZRepositoryResponseUserID) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during change group id of user", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// get user list
	public UserList getUserList() throws OZCPException {
		// Code 112 with no filter fields; the full user list comes back as one UserList.
		OZRepositoryRequestUserListCM listUR = new OZRepositoryRequestUserListCM();
		OZRepositoryResponseUserList listUS = null;
		try {
			connect();
			setUserInMessage(listUR);
			listUR.setType(112);

			sendMessage(listUR);
			listUS = (OZRepositoryResponseUserList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get user infos", e);
			throw new OZCPException(e.getMessage());
		}
		return listUS.getUserInfoList();
	}

	// get user info in the group
	public UserList getUserListInGroup(int gid) throws OZCPException {
		// The same list request narrowed to one group id, with code 118.
		OZRepositoryRequestUserListCM listgUR = new OZRepositoryRequestUserListCM();
		OZRepositoryResponseUserList listgUS = null;
		try {
			connect();
			setUserInMessage(listgUR);
			listgUR.setType(118);
			listgUR.setGroupId(gid);

			sendMessage(listgUR);
			listgUS = (OZRepositoryResponseUserList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get user infos in group", e);
			throw new OZCPException(e.getMessage());
		}
		return listgUS.getUserInfoList();
	}

	// get all users by authority to item
	public UserList getUserListAuthToItem(int itemID, byte authority)
			throws OZCPException {
		// Code 139 carries an item id and a permission byte; the byte goes onto the request
		// unchanged.
		OZRepositoryRequestUserListCM listiUR = new OZRepositoryRequestUserListCM();
		OZRepositoryResponseUserList listiUS = null;
		try {
			connect();
			setUserInMessage(listiUR);
			listiUR.setType(139);
			listiUR.setItemId(itemID);
			listiUR.setPermission(authority);

			sendMessage(listiUR);
			listiUS = (OZRepositoryResponseUserList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get user infos by authority to item", e);
			throw new OZCPException(e.getMessage());
		}
		return listiUS.getUserInfoList();
	}

	// get users by authority to category
	public UserList getUserListAuthToCategory(int catID, byte authority)
			throws OZCPException {
		// Category twin of getUserListAuthToItem, using code 154 and the category id field.
		OZRepositoryRequestUserListCM listcUR = new OZRepositoryRequestUserListCM();
		OZRepositoryResponseUserList listcUS = null;
		try {
			connect();
			setUserInMessage(listcUR);
			listcUR.setType(154);
			listcUR.setCategoryId(catID);
			listcUR.setPermission(authority);

			sendMessage(listcUR);
			listcUS = (OZRepositoryResponseUserList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get user infos by authority to category", e);
			throw new OZCPException(e.getMessage());
		}
		return listcUS.getUserInfoList();
	}

	// get group id by the full path of the group
	public int getGroupIdByFullPath(String groupPath)
			throws OZCPException {
		// The full path goes into the group-name field, and code 406 selects the lookup.
		// createGroup fills that same field with a single name under code 113.
		OZRepositoryRequestGroupCM findGR = new OZRepositoryRequestGroupCM();
		OZRepositoryResponseGroup findGS = null;
		try {
			connect();
			setUserInMessage(findGR);
			findGR.setType(406);
			findGR.setGroupName(groupPath);

			sendMessage(findGR);
			findGS = (OZRepositoryResponseGroup) receiveMessage();
			// Read before release() and returned from inside the try, as in createUser.
			int result = findGS.getGroupId();
			release();
			return result;
		} catch (IOException e) {
			logger6.error("Error occured during create group", e);
			throw new OZCPException(e.getMessage());
		}
	}

	// add a new group with the info
	public int createGroup(String groupName, int upperGroupId)
			throws OZCPException {
		// Creates a group under upperGroupId with code 113 and returns the id from the reply. The
		// three-argument overload also sends a description, using code 304 and the non-CM message
		// class.
		OZRepositoryRequestGroupCM creatGR = new OZRepositoryRequestGroupCM();
		OZRepositoryResponseGroup creatGS = null;
		try {
			connect();
			setUserInMessage(creatGR);
			creatGR.setType(113);
			creatGR.setGroupName(groupName);
			creatGR.setUpperGroupId(upperGroupId);

			sendMessage(creatGR);
			creatGS = (OZRepositoryResponseGroup) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during create group", e);
			throw new OZCPException(e.getMessage());
		}
		return creatGS.getGroupId();
	}

	// delete groups with group id
	public void deleteGroup(int groupId)
			throws OZCPException {
		// Deletes by group id with code 114; the reply is awaited but not read.
		OZRepositoryRequestGroupCM deleteGR = new OZRepositoryRequestGroupCM();
		OZRepositoryResponseGroup deleteGS = null;
		try {
			connect();
			setUserInMessage(deleteGR);
			deleteGR.setType(114);
			deleteGR.setGroupId(groupId);

			sendMessage(deleteGR);
			deleteGS = (OZRepositoryResponseGroup) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during delete group", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// update the upper group id with groupid
	public void updateUpperGroupId(int groupId, int upgroupID)
			throws OZCPException {
		// Sends groupId and its new parent upgroupID with code 117.
		OZRepositoryRequestGroupCM updateUPGR = new OZRepositoryRequestGroupCM();
		OZRepositoryResponseGroup updateUPGS = null;
		try {
			connect();
			setUserInMessage(updateUPGR);
			updateUPGR.setType(117);
			updateUPGR.setGroupId(groupId);
			updateUPGR.setUpperGroupId(upgroupID);

			sendMessage(updateUPGR);
			updateUPGS = (OZRepositoryResponseGroup) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during change upper group id", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// update group name with the ID
	public void updateGroupName(int groupId, String groupName)
			throws OZCPException {
		// Renames with code 144. The name field that getGroupIdByFullPath fills with a path holds
		// the new name here.
		OZRepositoryRequestGroupCM updateGNR = new OZRepositoryRequestGroupCM();
		OZRepositoryResponseGroup updateGNS = null;
		try {
			connect();
			setUserInMessage(updateGNR);
			updateGNR.setType(144);
			updateGNR.setGroupId(groupId);
			updateGNR.setGroupName(groupName);

			sendMessage(updateGNR);
			updateGNS = (OZRepositoryResponseGroup) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during change group name", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// add a administrator to the group
	public void updateUserGroupAdmin(int userId, int groupId)
			throws OZCPException {
		// Sends user and group ids with code 115 on the CM admin message. addGroupAdmin sends the
		// same two ids with code 305 on the non-CM OZRepositoryRequestGroupAdmin.
		OZRepositoryRequestGroupAdminCM updateAdminR = new OZRepositoryRequestGroupAdminCM();
		OZRepositoryResponseGroupAdmin updateAdminS = null;
		try {
			connect();
			setUserInMessage(updateAdminR);
			updateAdminR.setType(115);
			updateAdminR.setUserId(userId);
			updateAdminR.setGroupId(groupId);

			sendMessage(updateAdminR);
			updateAdminS = (OZRepositoryResponseGroupAdmin) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during change group admin", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// check whether a user is group admin
	public boolean isUserGroupAdmin(int userId, int groupId)
			throws OZCPException {
		// Code 116; the boolean comes from the reply's getCheckAdmin.
		OZRepositoryRequestGroupAdminCM checkAdminR = new OZRepositoryRequestGroupAdminCM();
		OZRepositoryResponseGroupAdmin checkAdminS = null;
		try {
			connect();
			setUserInMessage(checkAdminR);
			checkAdminR.setType(116);
			checkAdminR.setUserId(userId);
			checkAdminR.setGroupId(groupId);

			sendMessage(checkAdminR);
			checkAdminS = (OZRepositoryResponseGroupAdmin) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during change group name", e);
			throw new OZCPException(e.getMessage());
		}
		return checkAdminS.getCheckAdmin();
	}

	// get the list all groups in the group
	public RepositoryGroupList getGroupListInGroup(int gid)
			throws OZCPException {
		// Code 119 lists groups for gid. getSubGroupList sends the same message and field with
		// code 409. getGroupInfo uses code 184 but reads a single group from the reply.
		OZRepositoryRequestGroupListCM listgR = new OZRepositoryRequestGroupListCM();
		OZRepositoryResponseGroupList listgS = null;
		try {
			connect();
			setUserInMessage(listgR);
			listgR.setType(119);
			listgR.setGroupId(gid);

			sendMessage(listgR);
			listgS = (OZRepositoryResponseGroupList) receiveMessage();
			release();
		} catch (IOException e) {
			logger6.error("Error occured during get group infos in group", e);
			throw new OZCPException(e.getMessage());
		}
		return listgS.getGroupInfoList();
	}
	public RepositoryGroupList getSubGroupList(int gid)
			throws OZCPException {
		// Identical to getGroupListInGroup except for code 409, so any difference between their
		// results comes from the server.
		OZRepositoryRequestGroupListCM listgR = new OZRepositoryRequestGroupListCM();
		OZRepositoryResponseGroupList listgS = null;
		try {
			connect();
			setUserInMessage(listgR);
			listgR.setType(409);
			listgR.setGroupId(gid);

			sendMessage(listgR);
			listgS = (OZRepositoryResponseGroupList) receiveMessage();
			release();
		} catch (IOException e) {
			logger6.error("Error occured during get group infos in group", e);
			throw new OZCPException(e.getMessage());
		}
		return listgS.getGroupInfoList();
	}
	public RepositoryGroupImpl getGroupInfo(int gid)
			throws OZCPException {
		// Reuses the group-list message classes; the single RepositoryGroupImpl comes from the
		// reply's getGroupInfo, not from its list.
		OZRepositoryRequestGroupListCM listgR = new OZRepositoryRequestGroupListCM();
		OZRepositoryResponseGroupList listgS = null;
		try {
			connect();
			setUserInMessage(listgR);
			listgR.setType(184);
			listgR.setGroupId(gid);

			sendMessage(listgR);
			listgS = (OZRepositoryResponseGroupList) receiveMessage();
			release();
		} catch (IOException e) {
			logger6.error("Error occured during get group info ", e);
			throw new OZCPException(e.getMessage());
		}
		return listgS.getGroupInfo();
	}
	// get groups by item authority
	public RepositoryGroupList getGroupListAuthToItem(int itemID,
			byte authority) throws OZCPException {
		// Code 140 with an item id and a permission byte; the group mirror of
		// getUserListAuthToItem.
		OZRepositoryRequestGroupListCM listgsR = new OZRepositoryRequestGroupListCM();
		OZRepositoryResponseGroupList listgsS = null;
		try {
			connect();
			setUserInMessage(listgsR);
			listgsR.setType(140);
			listgsR.setItemId(itemID);
			listgsR.setPermission(authority);

			sendMessage(listgsR);
			listgsS = (OZRepositoryResponseGroupList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get group infos by authority to item", e);
			throw new OZCPException(e.getMessage());
		}
		return listgsS.getGroupInfoList();
	}

	// get groups by category authority
	public RepositoryGroupList getGroupListAuthToCategory(int catID,
			byte authority) throws OZCPException {
		// Code 155 with a category id and a permission byte; the group mirror of
		// getUserListAuthToCategory.
		OZRepositoryRequestGroupListCM listgsR = new OZRepositoryRequestGroupListCM();
		OZRepositoryResponseGroupList listgsS = null;
		try {
			connect();
			setUserInMessage(listgsR);
			listgsR.setType(155);
			listgsR.setCategoryId(catID);
			listgsR.setPermission(authority);

			sendMessage(listgsR);
			listgsS = (OZRepositoryResponseGroupList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get group infos by authority to category", e);
			throw new OZCPException(e.getMessage());
		}
		return listgsS.getGroupInfoList();
	}

	/**
	 * Add a particular item with given information in particular category.
	 * 
	 * @param IName
	 *            String -- item name
	 * @param IType
	 *            int -- item type
	 * @param IDesc
	 *            String -- item description
	 * @param categoryID
	 *            int -- id of category one wish to add a item in
	 * @param inputStream
	 *            InputStream -- input item content
	 * @return int -- the itemId of the item just added
	 */
	public int createItem(String IName, int IType, String IDesc, int categoryID,
			InputStream inputStream) throws OZCPException {
		// Uploads content from inputStream into the category with that id, using code 120. The
		// stream is only attached to the request; this method never reads or closes it itself.
		OZRepositoryRequestItemCM addIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem addIS = null;
		try {
			connect();
			setUserInMessage(addIR);
			addIR.setType(120);
			addIR.setItemName(IName);
			addIR.setItemType(IType);
			addIR.setCategoryId(categoryID);
			addIR.setItemDescription(IDesc);
			addIR.setInputStream(inputStream);

			sendMessage(addIR);
			addIS = (OZRepositoryResponseItem) receiveMessage();
			// The new item id is read before release(), as in createUser.
			int result=addIS.getItemId();
			release();
			return result;
		} catch (IOException e) {
			logger6.error("Error occured during create item", e);
			throw new OZCPException(e.getMessage());
		}
	}
	/**
	 * The same upload addressed by category path instead of id: code 186 and the category-name
	 * field replace code 120 and the category id.
	 */
	public int createItem(String IName, int IType, String IDesc, String categoryPath,
			InputStream inputStream) throws OZCPException {
		OZRepositoryRequestItemCM addIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem addIS = null;
		try {
			connect();
			setUserInMessage(addIR);
			addIR.setType(186);
			addIR.setItemName(IName);
			addIR.setItemType(IType);
			addIR.setCategoryName(categoryPath);
			addIR.setItemDescription(IDesc);
			addIR.setInputStream(inputStream);

			sendMessage(addIR);
			addIS = (OZRepositoryResponseItem) receiveMessage();
			int result=addIS.getItemId();
			release();
			return result;
		} catch (IOException e) {
			logger6.error("Error occured during create item", e);
			throw new OZCPException(e.getMessage());
		}
	}

	/**
	 * Get the item id of a particular item in a category from the server.
	 * 
	 * @param IName
	 *            String -- item name one wish to get
	 * @param IType
	 *            int -- item type one wish to get
	 * @param categoryId
	 *            int -- id of category one wish to get a item in
	 * @return int -- the itemId of the item just required
	 */
	public int getItemId(String IName, int IType, int categoryId)
			throws OZCPException {
		// Finds an item with code 141. The lookup key is the name, type and category id together;
		// the request carries no item id.
		OZRepositoryRequestItemCM findIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem findIS = null;
		try {
			connect();
			setUserInMessage(findIR);
			findIR.setType(141);
			findIR.setItemName(IName);
			findIR.setItemType(IType);
			findIR.setCategoryId(categoryId);

			sendMessage(findIR);
			findIS = (OZRepositoryResponseItem) receiveMessage();
			int result=findIS.getItemId();
			release();
			return result;
		} catch (IOException e) {
			logger6.error("Error occured during  item id", e);
			throw new OZCPException(e.getMessage());
		}

	}
	/**
	 * Path-based version of the lookup, using code 180 and the category-name field.
	 */
	public int getItemId(String IName, int IType, String categoryPath)
			throws OZCPException {
		OZRepositoryRequestItemCM findIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem findIS = null;
		try {
			connect();
			setUserInMessage(findIR);
			findIR.setType(180);
			findIR.setItemName(IName);
			findIR.setItemType(IType);
			findIR.setCategoryName(categoryPath);

			sendMessage(findIR);
			findIS = (OZRepositoryResponseItem) receiveMessage();
			int result=findIS.getItemId();
			release();
			return result;
		} catch (IOException e) {
			logger6.error("Error occured during  item id", e);
			throw new OZCPException(e.getMessage());
		}

	}

	/**
	 * Remove an item from the server.
	 * 
	 * @param itemId
	 *            int -- id of the item you wish to remove
	 */
	public void deleteItem(int itemId) throws OZCPException {
		// Deletes by item id with code 121; the reply is not read.
		OZRepositoryRequestItemCM deleteIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem deleteIS = null;
		try {
			connect();

			setUserInMessage(deleteIR);
			deleteIR.setType(121);
			deleteIR.setItemId(itemId);

			sendMessage(deleteIR);
			deleteIS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during delete item ", e);
			throw new OZCPException(e.getMessage());
		}
	}

	/**
	 * Download an item from the server.
	 * 
	 * @param itemID
	 *            int -- id of the item you wish to get
	 * @param versionNum
	 *            int -- sent to the server as the category id
	 * @return InputStream -- one InputStream stands for remote item content
	 */
	public InputStream getItem(int itemID, int versionNum)
			throws OZCPException {
		// Code 122 with the item id, and versionNum in the category-id field.
		OZRepositoryRequestItemCM getIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem getIS = null;
		try {
			connect();
			setUserInMessage(getIR);
			getIR.setType(122);
			getIR.setItemId(itemID);
			getIR.setCategoryId(versionNum);

			sendMessage(getIR);
			getIS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get item ", e);
			throw new OZCPException(e.getMessage());
		}
		// The stream is taken from the reply after release() and handed to the caller; nothing
		// here reads or closes it.
		return getIS.getInputStream();

	}

	// update item name
	public void updateItemName(int itemID, String name) throws OZCPException {
		// Renames item itemID with code 145.
		OZRepositoryRequestItemCM updateINR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem updateINS = null;
		try {
			connect();
			setUserInMessage(updateINR);
			updateINR.setType(145);
			updateINR.setItemId(itemID);
			updateINR.setItemName(name);

			sendMessage(updateINR);
			updateINS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during change item name", e);
			throw new OZCPException(e.getMessage());
		}

	}

	// get item path by ID
	public String getItemPath(int itemID) throws OZCPException {
		// Code 146; returns the path string the reply holds for the item.
		OZRepositoryRequestItemCM fiPathIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem fiPathIS = null;
		try {
			connect();
			setUserInMessage(fiPathIR);
			fiPathIR.setType(146);
			fiPathIR.setItemId(itemID);

			sendMessage(fiPathIR);
			fiPathIS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item path", e);
			throw new OZCPException(e.getMessage());
		}
		return fiPathIS.getItemPath();
	}

	// get item directly by name, type and category path
	public InputStream getDirectItem(String itemName, int itemType,
			String categoryPath) throws OZCPException {

		// Fetches content by name, type and category path in one request with code 147, without
		// first resolving an item id through getItemId.
		OZRepositoryRequestItemCM getIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem getIS = null;
		try {
			connect();
			setUserInMessage(getIR);
			getIR.setType(147);
			getIR.setItemName(itemName);
			getIR.setItemType(itemType);
			getIR.setCategoryName(categoryPath);

			sendMessage(getIR);
			getIS = (OZRepositoryResponseItem) receiveMessage();
			// Only this overload copies these two environment values into the public fields. The
			// overload with cprsFile leaves them alone, so the fields hold the values from the
			// last successful call of this overload, or their initial defaults.
			m_isEform = getIS.getEnvironment().m_isEform;
			m_nMultiScreenLic = getIS.getEnvironment().m_nMultiScreenLic;

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get item direct", e);
			throw new OZCPException(e.getMessage());
		}
		return getIS.getInputStream();
	}
	
	/**
	 * Code 196 and an extra compressed-item flag set this apart from the three-argument form.
	 * Whatever stream the reply carries is returned as is.
	 */
	public InputStream getDirectItem(String itemName, int itemType,
			String categoryPath,boolean cprsFile) throws OZCPException {

		OZRepositoryRequestItemCM getIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem getIS = null;
		try {
			connect();
			setUserInMessage(getIR);
			getIR.setType(196);
			getIR.setItemName(itemName);
			getIR.setItemType(itemType);
			getIR.setCategoryName(categoryPath);
			// The flag goes onto the request unchanged; this method neither compresses nor
			// decompresses anything.
			getIR.setCompressedItem(cprsFile);

			sendMessage(getIR);
			getIS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get item direct", e);
			throw new OZCPException(e.getMessage());
		}
		return getIS.getInputStream();
	}

	public void updateItem(int itemID, InputStream inputStream)
			throws OZCPException {
		// Replaces the content of an item by id with code 162. updateDirectItem does the same for
		// an item addressed by name, type and path, with code 181.
		OZRepositoryRequestItemCM updateIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem updateIS = null;
		try {
			connect();
			setUserInMessage(updateIR);
			updateIR.setType(162);
			updateIR.setItemId(itemID);
			updateIR.setInputStream(inputStream);

			sendMessage(updateIR);
			updateIS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  change item file", e);
			throw new OZCPException(e.getMessage());
		}
	}

	/**
	 * Uploads a zip file of items into the given category.
	 * 
	 * @param name category name
	 * @param input zip content
	 * @return always true when the upload did not fail
	 * @throws OZCPException
	 */
	public boolean upLoadZipItem(String name, InputStream input)
		throws OZCPException {
		// The zip stream goes in the input-stream field and the name argument in the category-name
		// field. The type code is the literal 19061906, which is passed as is.
		OZRepositoryRequestItemCM requestItem = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem responseItem = null;
		try {
			connect();
			setUserInMessage(requestItem);
			requestItem.setType(19061906);
			requestItem.setCategoryName(name);
			requestItem.setInputStream(input);		

			sendMessage(requestItem);
			responseItem = (OZRepositoryResponseItem) receiveMessage();
            
			release();
		} catch (IOException e) {
			logger6.error("Error occured during. upload zip Item file : ", e);
			throw new OZCPException(e.getMessage());
		}
		return true;

	}
	/**
	 * Overwrites the content of the item found by name, type and path, with code 181; the reply is
	 * not read.
	 */
	public void updateDirectItem(String itemName, int itemType,
			String categoryPath, InputStream inputStream) throws OZCPException {
		OZRepositoryRequestItemCM updateIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem updateIS = null;
		try {
			connect();
			setUserInMessage(updateIR);
			updateIR.setType(181);
			updateIR.setItemName(itemName);
			updateIR.setItemType(itemType);
			updateIR.setCategoryName(categoryPath);
			updateIR.setInputStream(inputStream);

			sendMessage(updateIR);
			updateIS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  change item file", e);
			throw new OZCPException(e.getMessage());
		}

	}

	/**
	 * Existence check by name, type and path with code 174; the answer is the reply's getHasItem
	 * flag.
	 */
	public boolean hasItemInRepository(String itemName, int itemType,
			String categoryPath) throws OZCPException {
		OZRepositoryRequestItemCM updateIR = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem updateIS = null;
		try {
			connect();
			setUserInMessage(updateIR);
			updateIR.setType(174);
			updateIR.setItemName(itemName);
			updateIR.setItemType(itemType);
			updateIR.setCategoryName(categoryPath);

			sendMessage(updateIR);
			updateIS = (OZRepositoryResponseItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  check item existence", e);
			throw new OZCPException(e.getMessage());
		}
		return updateIS.getHasItem();
	}

	/**
	 * Attaches an index string to itemId with code 158. deleteItemIndex removes one with 159 and
	 * getItemIndexList lists them with 160, all on the item-index message classes.
	 */
	public void createItemIndex(int itemId, String index) throws OZCPException {
		OZRepositoryRequestItemIndexCM updateIIR = new OZRepositoryRequestItemIndexCM();
		OZRepositoryResponseItemIndex updateIIS = null;
		try {
			connect();
			setUserInMessage(updateIIR);
			updateIIR.setType(158);
			updateIIR.setItemId(itemId);
			updateIIR.setItemIndex(index);

			sendMessage(updateIIR);
			updateIIS = (OZRepositoryResponseItemIndex) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  create item index", e);
			throw new OZCPException(e.getMessage());
		}

	}

	/**
	 * Removes the given index string from the item, with code 159.
	 */
	public void deleteItemIndex(int itemId, String index) throws OZCPException {
		OZRepositoryRequestItemIndexCM deleteIIR = new OZRepositoryRequestItemIndexCM();
		OZRepositoryResponseItemIndex deleteIIS = null;
		try {
			connect();
			setUserInMessage(deleteIIR);
			deleteIIR.setType(159);
			deleteIIR.setItemId(itemId);
			deleteIIR.setItemIndex(index);

			sendMessage(deleteIIR);
			deleteIIS = (OZRepositoryResponseItemIndex) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  delete item index", e);
			throw new OZCPException(e.getMessage());
		}

	}

	/**
	 * Returns the reply's array of index strings for the item. findItemByItemIndex searches items
	 * by such strings.
	 */
	public String[] getItemIndexList(int itemId) throws OZCPException {
		OZRepositoryRequestItemIndexCM getIIR = new OZRepositoryRequestItemIndexCM();
		OZRepositoryResponseItemIndex getIIS = null;
		try {
			connect();
			setUserInMessage(getIIR);
			getIIR.setType(160);
			getIIR.setItemId(itemId);

			sendMessage(getIIR);
			getIIS = (OZRepositoryResponseItemIndex) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item index list", e);
			throw new OZCPException(e.getMessage());
		}
		return getIIS.getItemIndexList();

	}

	/**
	 * Code 123 on the info-by-item message; returns the category id field of the reply.
	 */
	public int getCategoryIdOfItem(int itemId) throws OZCPException {
		OZRepositoryRequestInfoByItemCM getCIITR = new OZRepositoryRequestInfoByItemCM();
		OZRepositoryResponseInfoByItem getCIITS = null;
		try {
			connect();
			setUserInMessage(getCIITR);
			getCIITR.setType(123);
			getCIITR.setItemId(itemId);

			sendMessage(getCIITR);
			getCIITS = (OZRepositoryResponseInfoByItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  category id of item", e);
			throw new OZCPException(e.getMessage());
		}
		return getCIITS.getCategoryId();
	}

	/**
	 * Code 124 with the same request shape as getCategoryIdOfItem; the result is read from the
	 * group id field instead.
	 */
	public int getGroupIdOfItem(int itemId) throws OZCPException {
		OZRepositoryRequestInfoByItemCM getGIITR = new OZRepositoryRequestInfoByItemCM();
		OZRepositoryResponseInfoByItem getGIITS = null;
		try {
			connect();
			setUserInMessage(getGIITR);
			getGIITR.setType(124);
			getGIITR.setItemId(itemId);

			sendMessage(getGIITR);
			getGIITS = (OZRepositoryResponseInfoByItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  group id of item", e);
			throw new OZCPException(e.getMessage());
		}
		return getGIITS.getGroupId();
	}

	/**
	 * Moves an item between categories with code 125. The current category (oldId) is sent along
	 * with the target (newId), so the caller supplies both; getCategoryIdOfItem can provide the
	 * current one.
	 */
	public void updateCategoryIdOfItem(int oldId, int newId, int itemID)
			throws OZCPException {
		OZRepositoryRequestInfoByItemCM updateCIITR = new OZRepositoryRequestInfoByItemCM();
		OZRepositoryResponseInfoByItem updateCIITS = null;
		try {
			connect();
			setUserInMessage(updateCIITR);
			updateCIITR.setType(125);
			updateCIITR.setCategoryId(oldId);
			// The target travels in its own field so that the category-id field can keep carrying
			// the current category.
			updateCIITR.setNewCategoryId(newId);
			updateCIITR.setItemId(itemID);

			sendMessage(updateCIITR);
			updateCIITS = (OZRepositoryResponseInfoByItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  change category id of item",
					e);
			throw new OZCPException(e.getMessage());
		}
	}

	/**
	 * Sets the item's group id with code 126. The group id is the first parameter.
	 */
	public void updateGroupIdOfItem(int groupId, int itemId)
			throws OZCPException {
		OZRepositoryRequestInfoByItemCM updateGIITR = new OZRepositoryRequestInfoByItemCM();
		OZRepositoryResponseInfoByItem updateGIITS = null;
		try {
			connect();
			setUserInMessage(updateGIITR);
			updateGIITR.setType(126);
			updateGIITR.setGroupId(groupId);
			updateGIITR.setItemId(itemId);

			sendMessage(updateGIITR);
			updateGIITS = (OZRepositoryResponseInfoByItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  change group id of item", e);
			throw new OZCPException(e.getMessage());
		}

	}

	/**
	 * Code 201 puts oldId in the category-id field and itemId in the item-id field.
	 * updateCategoryIdOfItem uses the same field pairing for its current category.
	 */
	public void copyItem(int oldId, int itemId)
			throws OZCPException {
		OZRepositoryRequestInfoByItemCM updateGIITR = new OZRepositoryRequestInfoByItemCM();
		OZRepositoryResponseInfoByItem updateGIITS = null;
		try {
			connect();
			setUserInMessage(updateGIITR);
			updateGIITR.setType(201);
			updateGIITR.setCategoryId(oldId);
			updateGIITR.setItemId(itemId);

			sendMessage(updateGIITR);
			updateGIITS = (OZRepositoryResponseInfoByItem) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  change group id of item", e);
			throw new OZCPException(e.getMessage());
		}

	}

	
	// get all items' info
	public RepositoryItemList getItemList() throws OZCPException {
		// Unfiltered item list with code 127.
		OZRepositoryRequestItemListCM listir = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listis = null;
		try {
			connect();
			setUserInMessage(listir);
			listir.setType(127);

			sendMessage(listir);
			listis = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos", e);
			throw new OZCPException(e.getMessage());
		}
		return listis.getItemInfoList();
	}

	// get one item's info
	public RepositoryItemImpl getItemInfo(int itemId) throws OZCPException {
		// Code 172 on the item-list messages. The single item is taken from the reply's
		// getItemInfo before release().
		OZRepositoryRequestItemListCM getRIIR = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList getRIIS = null;
		RepositoryItemImpl item = null;
		try {
			connect();
			setUserInMessage(getRIIR);
			getRIIR.setType(172);
			getRIIR.setItemId(itemId);

			sendMessage(getRIIR);
			getRIIS = (OZRepositoryResponseItemList) receiveMessage();
			item = getRIIS.getItemInfo();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item info", e);
			throw new OZCPException(e.getMessage());
		}
		return item;
	}

	// get items in category
	public RepositoryItemList getItemListInCategory(int categoryId)
			throws OZCPException {
		// Lists items in the category with that id, code 131. The other overloads use a path
		// (197), add a user id and permission filter (191 and 198), or a group filter (193 and 199
		// in getItemListInCategoryAuthGroup).
		OZRepositoryRequestItemListCM listiR = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listiS = null;
		try {
			connect();
			setUserInMessage(listiR);
			listiR.setType(131);
			listiR.setCategoryId(categoryId);

			sendMessage(listiR);
			listiS = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos in category", e);
			throw new OZCPException(e.getMessage());
		}
		return listiS.getItemInfoList();
	}
	/**
	 * Path-based form of the category listing, code 197.
	 */
	public RepositoryItemList getItemListInCategory(String categoryPath)
	throws OZCPException {
		OZRepositoryRequestItemListCM listiR = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listiS = null;
		try {
			connect();
			setUserInMessage(listiR);
			listiR.setType(197);
			listiR.setCategoryName(categoryPath);

			sendMessage(listiR);
			listiS = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos in category", e);
			throw new OZCPException(e.getMessage());
		}
		return listiS.getItemInfoList();
	}

	/**
	 * Adds a user id and a permission byte to the listing by category id, code 191; the path form
	 * uses 198.
	 */
	public RepositoryItemList getItemListInCategory(int categoryId, int uid, byte permission)
			throws OZCPException {
		OZRepositoryRequestItemListCM listiR = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listiS = null;
		try {
			connect();
			setUserInMessage(listiR);
			listiR.setType(191);
			listiR.setCategoryId(categoryId);
			listiR.setUserId(uid);
			listiR.setPermission(permission);

			sendMessage(listiR);
			listiS = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos in category", e);
			throw new OZCPException(e.getMessage());
		}
		return listiS.getItemInfoList();
	}

	/**
	 * Path form of the user-filtered listing, code 198.
	 */
	public RepositoryItemList getItemListInCategory(String categoryPath, int uid, byte permission)
			throws OZCPException {
		OZRepositoryRequestItemListCM listiR = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listiS = null;
		try {
			connect();
			setUserInMessage(listiR);
			listiR.setType(198);
			listiR.setCategoryName(categoryPath);
			listiR.setUserId(uid);
			listiR.setPermission(permission);

			sendMessage(listiR);
			listiS = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos in category", e);
			throw new OZCPException(e.getMessage());
		}
		return listiS.getItemInfoList();
	}

	// get items in category authority group
	public RepositoryItemList getItemListInCategoryAuthGroup(int categoryId,
			int gid, byte permission) throws OZCPException {
		// Narrows the listing by a group id and permission byte instead of a user, code 193; the
		// path form uses 199.
		OZRepositoryRequestItemListCM listiar = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listias = null;
		try {
			connect();
			setUserInMessage(listiar);
			listiar.setType(193);
			listiar.setCategoryId(categoryId);
			listiar.setGroupId(gid);
			listiar.setPermission(permission);

			sendMessage(listiar);
			listias = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos in category", e);
			throw new OZCPException(e.getMessage());
		}
		return listias.getItemInfoList();
	}

	/**
	 * Path-based group-filtered listing, code 199.
	 */
	public RepositoryItemList getItemListInCategoryAuthGroup(
			String categoryPath, int gid, byte permission) throws OZCPException {
		OZRepositoryRequestItemListCM listiar = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listias = null;
		try {
			connect();
			setUserInMessage(listiar);
			listiar.setType(199);
			listiar.setCategoryName(categoryPath);
			listiar.setGroupId(gid);
			listiar.setPermission(permission);

			sendMessage(listiar);
			listias = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos in category", e);
			throw new OZCPException(e.getMessage());
		}
		return listias.getItemInfoList();
	}

	// get items by user authority
	public RepositoryItemList getItemListAuthToUser(int userID, byte authority)
			throws OZCPException {
		// Lists items matched by a user id and permission byte, code 137. No category is set, so
		// the request is not limited to one category.
		OZRepositoryRequestItemListCM listiur = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listius = null;
		try {
			connect();
			setUserInMessage(listiur);
			listiur.setType(137);
			listiur.setUserId(userID);
			listiur.setPermission(authority);

			sendMessage(listiur);
			listius = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos by authority to user", e);
			throw new OZCPException(e.getMessage());
		}
		return listius.getItemInfoList();
	}

	// get items by group authority
	public RepositoryItemList getItemListAuthToGroup(int groupID,
			byte authority) throws OZCPException {
		// Group version of getItemListAuthToUser, code 138.
		OZRepositoryRequestItemListCM listigR = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listigS = null;
		try {
			connect();
			setUserInMessage(listigR);
			listigR.setType(138);
			listigR.setGroupId(groupID);
			listigR.setPermission(authority);

			sendMessage(listigR);
			listigS = (OZRepositoryResponseItemList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item infos by authority to group", e);
			throw new OZCPException(e.getMessage());
		}
		return listigS.getItemInfoList();
	}

	/**
	 * Searches items by index strings with code 161. Both arrays go onto the request exactly as
	 * given; this method does not compare their lengths or check them for null.
	 */
	public RepositoryItemList findItemByItemIndex(String[] indexes,
			int[] operators) throws OZCPException {
		OZRepositoryRequestItemListCM listifR = new OZRepositoryRequestItemListCM();
		OZRepositoryResponseItemList listifS = null;
		try {
			connect();
			setUserInMessage(listifR);
			listifR.setType(161);
			listifR.setItemIndex(indexes);
			listifR.setOperator(operators);

			sendMessage(listifR);
			listifS = (OZRepositoryResponseItemList) receiveMessage();

			release();

		} catch (IOException e) {
			logger6.error("Error occured during  item infos by item index", e);
			throw new OZCPException(e.getMessage());
		}
		return listifS.getItemInfoList();
	}

	// create category with the info
	public int createCategory(String IName, int upCatID)
			throws OZCPException {
		// Creates one category named IName under upCatID with code 128 and returns its id from the
		// reply.
		OZRepositoryRequestCategoryCM createCR = new OZRepositoryRequestCategoryCM();
		OZRepositoryResponseCategory createCS = null;
		try {
			connect();
			setUserInMessage(createCR);
			createCR.setType(128);
			createCR.setCategoryName(IName);
			createCR.setUpperCategoryId(upCatID);

			sendMessage(createCR);
			createCS = (OZRepositoryResponseCategory) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  create category", e);
			throw new OZCPException(e.getMessage());
		}
		return createCS.getCategoryId();
	}
	/**
	 * Creates a category by full path with code 185, through the category-path field rather than a
	 * name plus parent id.
	 */
	public int createCategory(String categoryPath)
	throws OZCPException {
		OZRepositoryRequestCategoryCM createCR = new OZRepositoryRequestCategoryCM();
		OZRepositoryResponseCategory createCS = null;
		try {
			connect();
			setUserInMessage(createCR);
			createCR.setType(185);
			createCR.setCategoryPath(categoryPath);
			
			sendMessage(createCR);
			createCS = (OZRepositoryResponseCategory) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  create category with path", e);
			throw new OZCPException(e.getMessage());
		}
		return createCS.getCategoryId();
	}

	/**
	 * Deletes by category id with code 129; the reply is not read.
	 */
	public void deleteCategory(int catID) throws OZCPException {
		OZRepositoryRequestCategoryCM deleteCR = new OZRepositoryRequestCategoryCM();
		OZRepositoryResponseCategory deleteCS = null;
		try {
			connect();
			setUserInMessage(deleteCR);
			deleteCR.setType(129);
			deleteCR.setCategoryId(catID);

			sendMessage(deleteCR);
			deleteCS = (OZRepositoryResponseCategory) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  delete category", e);
			throw new OZCPException(e.getMessage());
		}
	}
	
	/**
	 * Resolves a path to a category id with code 179, using the same category-path field that
	 * createCategory(String) fills.
	 */
	public int getCategoryID(String path) throws OZCPException
	{
		OZRepositoryRequestCategoryCM fiPathIR = new OZRepositoryRequestCategoryCM();
		OZRepositoryResponseCategory fiPathIS = null;
		try {
			connect();
			setUserInMessage(fiPathIR);
			fiPathIR.setType(179);
			fiPathIR.setCategoryPath(path);

			sendMessage(fiPathIR);
			fiPathIS = (OZRepositoryResponseCategory) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  GET_CATEGORYID", e);
			throw new OZCPException(e.getMessage());
		}
		return fiPathIS.getCategoryId();
	}

	// update upper category ID by category ID
	public void updateUpperCategoryId(int catID, int upCatID)
			throws OZCPException {
		// Sends catID and its new parent upCatID with code 130.
		OZRepositoryRequestCategoryCM updateUCR = new OZRepositoryRequestCategoryCM();
		OZRepositoryResponseCategory updateUCS = null;
		try {
			connect();
			setUserInMessage(updateUCR);
			updateUCR.setType(130);
			updateUCR.setCategoryId(catID);
			updateUCR.setUpperCategoryId(upCatID);

			sendMessage(updateUCR);
			updateUCS = (OZRepositoryResponseCategory) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  change upper category id", e);
			throw new OZCPException(e.getMessage());
		}
	}

	// update category name by category ID
	public void updateCategoryName(int catID, String name)
			throws OZCPException {
		// Renames catID with code 157.
		OZRepositoryRequestCategoryCM updateCN = new OZRepositoryRequestCategoryCM();
		OZRepositoryResponseCategory updateCNS = null;
		try {
			connect();
			setUserInMessage(updateCN);
			updateCN.setType(157);
			updateCN.setCategoryId(catID);
			updateCN.setCategoryName(name);

			sendMessage(updateCN);
			updateCNS = (OZRepositoryResponseCategory) receiveMessage();
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  change category name", e);
			throw new OZCPException(e.getMessage());
		}
	}

	// get item count in category
	public int getItemCountInCategory(int categoryId)
			throws OZCPException {
		// Code 175. The count is read from the reply rather than derived from a
		// getItemListInCategory result.
		OZRepositoryRequestCategoryCM getCNR = new OZRepositoryRequestCategoryCM();
		OZRepositoryResponseCategory getCNS = null;
		try {
			connect();
			setUserInMessage(getCNR);
			getCNR.setType(175);
			getCNR.setCategoryId(categoryId);

			sendMessage(getCNR);
			getCNS = (OZRepositoryResponseCategory) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  item count in category ", e);
			throw new OZCPException(e.getMessage());
		}
		return getCNS.getItemCountInCategory();
	}

	// get category infos in category
	public RepositoryCategoryList getCategoryListInCategory(
			int categoryId) throws OZCPException {
		// Code 132 lists the categories for categoryId, with no user or permission filter.
		OZRepositoryRequestCategoryListCM listcirR = new OZRepositoryRequestCategoryListCM();
		OZRepositoryResponseCategoryList listcirS = null;
		try {
			connect();
			setUserInMessage(listcirR);
			listcirR.setType(132);
			listcirR.setCategoryId(categoryId);

			sendMessage(listcirR);
			listcirS = (OZRepositoryResponseCategoryList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  categor infos in category ", e);
			throw new OZCPException(e.getMessage());
		}
		return listcirS.getCategoryInfoList();
	}

	//将“categoryId”目录一级下的所有子目录信息（id和name均有）调出。不包含递归目录和文件等其它信息。
	public RepositoryCategoryList getCategoryListInCategory(
			int categoryId,int userId,byte autority) throws OZCPException {
		// Code 192 narrows the listing by user id and permission byte; the group variant below
		// uses 194.
		OZRepositoryRequestCategoryListCM listcirR = new OZRepositoryRequestCategoryListCM();
		OZRepositoryResponseCategoryList listcirS = null;
		try {
			connect();
			setUserInMessage(listcirR);
			listcirR.setType(192);
			listcirR.setCategoryId(categoryId);
			listcirR.setUserId(userId);
			listcirR.setPermission(autority);

			sendMessage(listcirR);
			listcirS = (OZRepositoryResponseCategoryList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  categor infos in category ", e);
			throw new OZCPException(e.getMessage());
		}
		return listcirS.getCategoryInfoList();
	}
	
	//将“categoryId”目录一级下的所有子目录信息（id和name均有）调出。不包含递归目录和文件等其它信息。加入group的判断
		public RepositoryCategoryList getCategoryListInCategoryAuthGroup(
				int categoryId,int groupId,byte autority) throws OZCPException {
			// The same listing narrowed by group id and permission byte, with code 194.
			OZRepositoryRequestCategoryListCM listcirR = new OZRepositoryRequestCategoryListCM();
			OZRepositoryResponseCategoryList listcirS = null;
			try {
				connect();
				setUserInMessage(listcirR);
				listcirR.setType(194);
				listcirR.setCategoryId(categoryId);
				listcirR.setGroupId(groupId);
				listcirR.setPermission(autority);

				sendMessage(listcirR);
				listcirS = (OZRepositoryResponseCategoryList) receiveMessage();

				release();
			} catch (IOException e) {
				logger6.error("Error occured during  categor infos in category ", e);
				throw new OZCPException(e.getMessage());
			}
			return listcirS.getCategoryInfoList();
		}

	public RepositoryCategoryImpl getCategoryInfo(int categoryId)
			throws OZCPException {
		// Code 171. A single category is taken from the list reply's getCategoryInfo before
		// release().
		OZRepositoryRequestCategoryListCM getCIR = new OZRepositoryRequestCategoryListCM();
		OZRepositoryResponseCategoryList getCIS = null;
		RepositoryCategoryImpl category = null;
		try {
			connect();
			setUserInMessage(getCIR);
			getCIR.setType(171);
			getCIR.setCategoryId(categoryId);

			sendMessage(getCIR);
			getCIS = (OZRepositoryResponseCategoryList) receiveMessage();
			category = getCIS.getCategoryInfo();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  categor info ", e);
			throw new OZCPException(e.getMessage());
		}
		return category;
	}

	public RepositoryCategoryList getCategoryListAuthToUser(int userId,
			int categoryId, byte permission) throws OZCPException {
		// Code 152 sends user, category and permission. userId is the first parameter here,
		// whereas the code 192 overload of getCategoryListInCategory takes the category id first.
		OZRepositoryRequestCategoryListCM listcur = new OZRepositoryRequestCategoryListCM();
		OZRepositoryResponseCategoryList listcus = null;
		try {
			connect();
			setUserInMessage(listcur);
			listcur.setType(152);
			listcur.setUserId(userId);
			listcur.setCategoryId(categoryId);
			listcur.setPermission(permission);

			sendMessage(listcur);
			listcus = (OZRepositoryResponseCategoryList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  categor infos by authority to user ", e);
			throw new OZCPException(e.getMessage());
		}
		return listcus.getCategoryInfoList();
	}

	public RepositoryCategoryList getCategoryListAuthToGroup(int gid,
			int categoryId, byte permission) throws OZCPException {
		// Group counterpart with code 153; the group id comes first, then the category id.
		OZRepositoryRequestCategoryListCM listcgr = new OZRepositoryRequestCategoryListCM();
		OZRepositoryResponseCategoryList listcgs = null;
		try {
			connect();
			setUserInMessage(listcgr);
			listcgr.setType(153);
			listcgr.setGroupId(gid);
			listcgr.setCategoryId(categoryId);
			listcgr.setPermission(permission);

			sendMessage(listcgr);
			listcgs = (OZRepositoryResponseCategoryList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  categor info ", e);
			throw new OZCPException(e.getMessage());
		}
		return listcgs.getCategoryInfoList();

	}

	public void checkOutItem(int itemId, int userId, String outPath)
			throws OZCPException {
		// Code 163 sends the item id, the user id, and outPath as the checkout folder. Nothing is
		// returned, and this method writes no file itself.
		OZRepositoryRequestItemCheckCM checkOR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck checkOS = null;
		try {
			connect();
			setUserInMessage(checkOR);
			checkOR.setType(163);
			checkOR.setItemId(itemId);
			checkOR.setUserId(userId);
			checkOR.setCheckoutFolder(outPath);

			sendMessage(checkOR);
			checkOS = (OZRepositoryResponseItemCheck) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  check out item  ", e);
			throw new OZCPException(e.getMessage());
		}

	}

	public boolean undoCheckOutItem(int itemId, int userId)
			throws OZCPException {
		// Code 166. Returns the reply's getCheckOutUser flag, the same field that checkInItem and
		// isCheckOutUser return.
		OZRepositoryRequestItemCheckCM undoOR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck undoOS = null;
		try {
			connect();
			setUserInMessage(undoOR);
			undoOR.setType(166);
			undoOR.setItemId(itemId);
			undoOR.setUserId(userId);

			sendMessage(undoOR);
			undoOS = (OZRepositoryResponseItemCheck) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  undocheck out item  ", e);
			throw new OZCPException(e.getMessage());
		}
		return undoOS.getCheckOutUser();
	}

	public boolean checkInItem(boolean keepCheckOut, int itemId, int userId,
			InputStream input) throws OZCPException {
		// Sends new content with code 164 and forwards keepCheckOut as a flag. The input stream is
		// attached to the request but is not read or closed here.
		OZRepositoryRequestItemCheckCM checkIR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck checkIS = null;
		try {
			connect();
			setUserInMessage(checkIR);
			checkIR.setType(164);
			checkIR.setKeepCheckOut(keepCheckOut);
			checkIR.setItemId(itemId);
			checkIR.setUserId(userId);
			checkIR.setInputStream(input);

			sendMessage(checkIR);
			checkIS = (OZRepositoryResponseItemCheck) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  check in item  ", e);
			throw new OZCPException(e.getMessage());
		}
		return checkIS.getCheckOutUser();
	}

	/**
	 * Code 165 with the item id, and verNumber in the item-version field; the reply is not read.
	 */
	public void rollBackItem(int itemId, int verNumber) throws OZCPException {
		OZRepositoryRequestItemCheckCM rollOR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck rollOS = null;
		try {
			connect();
			setUserInMessage(rollOR);
			rollOR.setType(165);
			rollOR.setItemId(itemId);
			rollOR.setItemVersion(verNumber);

			sendMessage(rollOR);
			rollOS = (OZRepositoryResponseItemCheck) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  rollback item  ", e);
			throw new OZCPException(e.getMessage());
		}

	}

	/**
	 * Code 167 asks for the content of one version. The stream is captured from the reply before
	 * release() and returned.
	 */
	public InputStream getSpecifiedVersionItem(int id, int verNumber)
			throws OZCPException {
		OZRepositoryRequestItemCheckCM gsvR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck gsvS = null;
		InputStream inputStream = null;
		try {
			connect();
			setUserInMessage(gsvR);
			gsvR.setType(167);
			gsvR.setItemId(id);
			gsvR.setItemVersion(verNumber);

			sendMessage(gsvR);
			gsvS = (OZRepositoryResponseItemCheck) receiveMessage();
			inputStream = gsvS.getInputStream();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  specific item  ", e);
			throw new OZCPException(e.getMessage());
		}
		return inputStream;
	}

	/**
	 * Code 168; returns the reply's history list for the item.
	 */
	public RepositoryHistoryList getHistoryItemList(int itemId)
			throws OZCPException {
		OZRepositoryRequestItemCheckCM gsvR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck gsvS = null;
		try {
			connect();
			setUserInMessage(gsvR);
			gsvR.setType(168);
			gsvR.setItemId(itemId);

			sendMessage(gsvR);
			gsvS = (OZRepositoryResponseItemCheck) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  history item list  ", e);
			throw new OZCPException(e.getMessage());
		}
		return gsvS.getHistoryInfoList();
	}

	/**
	 * Code 169 with the item id and a version number; the reply is not read.
	 */
	public void clearHistoryItem(int itemId, int verNumber)
			throws OZCPException {
		OZRepositoryRequestItemCheckCM gsvR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck gsvS = null;
		try {
			connect();
			setUserInMessage(gsvR);
			gsvR.setType(169);
			gsvR.setItemId(itemId);
			gsvR.setItemVersion(verNumber);

			sendMessage(gsvR);
			gsvS = (OZRepositoryResponseItemCheck) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  clear history of item  ", e);
			throw new OZCPException(e.getMessage());
		}
	}

	/**
	 * Code 170 with the item and user ids; the answer comes from getCheckOutUser.
	 */
	public boolean isCheckOutUser(int itemId, int userId) throws OZCPException {
		OZRepositoryRequestItemCheckCM gsvR = new OZRepositoryRequestItemCheckCM();
		OZRepositoryResponseItemCheck gsvS = null;
		try {
			connect();
			setUserInMessage(gsvR);
			gsvR.setType(170);
			gsvR.setItemId(itemId);
			gsvR.setUserId(userId);

			sendMessage(gsvR);
			gsvS = (OZRepositoryResponseItemCheck) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during confirm user check out  ", e);
			throw new OZCPException(e.getMessage());
		}
		return gsvS.getCheckOutUser();
	}
	
	/**
	 * 获取文件流的方法
	 * @param name
	 * @param path
	 * @param modifyTimeStamp
	 * @return
	 * @throws OZCPException
	 */
	public InputStream getObjStream(String name, String path,long modifyTimeStamp)
		throws OZCPException {
		// Code 142 fetches content by name and category path. The item type is fixed at 10000, and
		// the caller's timestamp is set on the request; this method does not interpret the
		// timestamp.
		OZRepositoryRequestItemCM requestItem = new OZRepositoryRequestItemCM();
		OZRepositoryResponseItem responseItem = null;
		try {
			connect();
			setUserInMessage(requestItem);
			requestItem.setType(142);
			requestItem.setItemName(name);
			requestItem.setItemType(10000);
			requestItem.setCategoryName(path);	
			requestItem.setModifiedTime(modifyTimeStamp);

			sendMessage(requestItem);
			responseItem = (OZRepositoryResponseItem) receiveMessage();
            
			release();
			return responseItem.getInputStream();
		} catch (IOException e) {
			logger6.error("Error occured during getObjStream", e);
			throw new OZCPException(e.getMessage());
		}catch(Exception e)
		{
			// This second handler wraps any other exception, including a ClassCastException from
			// an unexpected reply type, into OZCPException. So no runtime failure escapes this
			// method unwrapped, unlike most methods in the class.
			logger6.error("Error occured during getObjStream", e);
			throw new OZCPException(e.getMessage());
		}
	}
	
	/**
	 * 获取默认参数的方法
	 * @param name
	 * @param path
	 * @return
	 * @throws OZCPException
	 */
	public Parameter[] getDefaultParameter(String name, String path) 
		throws OZCPException {
		// Delegates with item type 10000, the same fixed type that getObjStream uses.
		return getDefaultParameter(name,path,10000);
	}
	
	/**
	 * Gets the top-level default parameters of a document
	 * 
	 * @param name  
	 * @param path 
	 * @return
	 * @throws OZCPException
	 */
	public Parameter[] getDefaultParameterEx(String name, String path) 
		throws OZCPException {
		// Delegates to the typed overload with 10000, so the request goes out with code 387 rather
		// than 381.
		return getDefaultParameterEx(name,path,10000);
	}
	
	/**
	 * Gets the default parameters of a form item
	 * 
	 * @param name  
	 * @param path 
	 * @return
	 * @throws OZCPException
	 */
	public Parameter[] getDefaultFormParameter(String name, String path) 
		throws OZCPException {
		// The same request as getDefaultParameter, but with item type 20001 instead of 10000.
		return getDefaultParameter(name,path,20001);
	}

	/**
	 * Code 381 asks for the parameters of the item named by name, type and path, and the reply's
	 * Parameter array is returned as is. Any exception, not only IOException, is logged and
	 * rethrown as OZCPException.
	 */
	public Parameter[] getDefaultParameter(String name, String path,int type) 
		throws OZCPException {
		FrameworkRequestParameterCM requestPa = new FrameworkRequestParameterCM();
		FrameworkResponseParameter responsePa = null;
		try {
			connect();
			setUserInMessage(requestPa);
			requestPa.setType(381);
			requestPa.setItemName(name);
			requestPa.setItemType(type);
			requestPa.setCategoryName(path);	

			sendMessage(requestPa);
			responsePa = (FrameworkResponseParameter) receiveMessage();
            
			release();
			return responsePa.getParameters();
		} catch (IOException e) {
			logger6.error("Error occured during getObjStream", e);
			throw new OZCPException(e.getMessage());
		}catch(Exception e)
		{
			logger6.error("Error occured during getObjStream", e);
			throw new OZCPException(e.getMessage());
		}
	}
	
	/**
	 * Gets the top-level default parameters of a document
	 * 
	 * @param name  
	 * @param path 
	 * @return
	 * @throws OZCPException
	 */
	public Parameter[] getDefaultParameterEx(String name, String path,int type) 
		throws OZCPException {
		// Identical to the three-argument getDefaultParameter except for code 387.
		FrameworkRequestParameterCM requestPa = new FrameworkRequestParameterCM();
		FrameworkResponseParameter responsePa = null;
		try {
			connect();
			setUserInMessage(requestPa);
			requestPa.setType(387);
			requestPa.setItemName(name);
			requestPa.setItemType(type);
			requestPa.setCategoryName(path);	

			sendMessage(requestPa);
			responsePa = (FrameworkResponseParameter) receiveMessage();
            
			release();
			return responsePa.getParameters();
		} catch (IOException e) {
			logger6.error("Error occured during getObjStream", e);
			throw new OZCPException(e.getMessage());
		}catch(Exception e)
		{
			logger6.error("Error occured during getObjStream", e);
			throw new OZCPException(e.getMessage());
		}
	}
	
	/**
	 * 获取用户可访问的顶层目录
	 * @return
	 * @throws OZCPException
	 */
	public RepositoryCategoryList getAccessibleTopNode() throws OZCPException {
		// Code 195, with no arguments from the caller.
		OZRepositoryRequestCategoryListCM listcu = new OZRepositoryRequestCategoryListCM();
		OZRepositoryResponseCategoryList listcs = null;
		try {
			connect();
			setUserInMessage(listcu);
			listcu.setType(195);
			// The user name is copied from this request's own environment after setUserInMessage
			// has run on it. The request therefore names whichever user that call recorded, not
			// one chosen by the caller.
			listcu.setUserName(listcu.getEnvironment().getUser());;

			sendMessage(listcu);
			listcs = (OZRepositoryResponseCategoryList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during  categor infos in category ", e);
			throw new OZCPException(e.getMessage());
		}
		return listcs.getCategoryInfoList();
	}
	
	/**
	 * 给目录批量加文件
	 * 
	 * @param categoryId
	 * @param itemIds
	 */
	public void addItemsToCategory(int categoryId,int[] itemIds) throws OZCPException {
		// Adds several items in one request with code 300, carrying the whole id array. This
		// method and most of the ones after it use the non-CM request classes.
		OZRepositoryRequestItem addCA = new OZRepositoryRequestItem();
		OZRepositoryResponseItem addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(300);
			addCA.setCategoryId(categoryId);
			// The array goes onto the request as given; this method does not check it for
			// duplicates, emptiness or null.
			addCA.setItemIds(itemIds);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseItem) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  add items To Category ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	/**
	 * 从目录去除一个文件
	 * 
	 * @param categoryId
	 * @param itemId
	 */
	public void removeItemFromCategory(int categoryId,int itemId) throws OZCPException {
		// Removes one item from the category with code 301; the single-item counterpart of
		// addItemsToCategory.
		OZRepositoryRequestItem addCA = new OZRepositoryRequestItem();
		OZRepositoryResponseItem addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(301);
			addCA.setCategoryId(categoryId);
			addCA.setItemId(itemId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseItem) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  remove Item From Category  ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	/**
	 * 加一个用户到组
	 * 
	 * @param groupId
	 * @param userId
	 */
	public void addUserToGroup(int groupId,int userId) throws OZCPException {
		// Code 302. The group id is the first parameter, the reverse of removeUserFromGroup.
		OZRepositoryRequestUser addCA = new OZRepositoryRequestUser();
		OZRepositoryResponseUser addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(302);
			addCA.setGroupId(groupId);
			addCA.setUserId(userId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseUser) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  add User To Group ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	
	/**
	 * 从组中去除一个用户
	 * 
	 * @param userId
	 * @param groupId
	 */
	public void removeUserFromGroup(int userId,int groupId) throws OZCPException {
		// Code 303, with the user id as the first parameter.
		OZRepositoryRequestUser addCA = new OZRepositoryRequestUser();
		OZRepositoryResponseUser addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(303);
			addCA.setUserId(userId);
			addCA.setGroupId(groupId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseUser) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  remove User From Group  ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	/**
	 * 创建一个组，加入描述
	 * 
	 * @param groupName
	 * @param upperGroupId
	 * @param description
	 */
	public int createGroup( String groupName, int upperGroupId,String description)throws OZCPException {
		// Code 304 sends a description as well as the name and parent. The new id is read before
		// release() and returned from inside the try.
		OZRepositoryRequestGroup creatGR = new OZRepositoryRequestGroup();
		OZRepositoryResponseGroup creatGS = null;
		try {
			connect();
			setUserInMessage(creatGR);
			creatGR.setType(304);
			creatGR.setGroupName(groupName);
			creatGR.setUpperGroupId(upperGroupId);
			creatGR.setDescription(description);

			sendMessage(creatGR);
			creatGS = (OZRepositoryResponseGroup) receiveMessage();
			int result = creatGS.getGroupId();
			release();
			return result;
		} catch (IOException e) {
			logger6.error("Error occured during  create Group ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	
	/**
	 * 加Group admin
	 * 
	 * @param userId
	 * @param groupId
	 * @throws OZCPException
	 */
	public void addGroupAdmin(int userId,int groupId) throws OZCPException {
		// Code 305 with the user id, then the group id.
		OZRepositoryRequestGroupAdmin addCA = new OZRepositoryRequestGroupAdmin();
		OZRepositoryResponseGroupAdmin addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(305);
			addCA.setUserId(userId);
			addCA.setGroupId(groupId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseGroupAdmin) receiveMessage();
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  add Group Admin  ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	/**
	 * 删除group admin
	 * 
	 * @param userId
	 * @param groupId
	 * @throws OZCPException
	 */
	public void removeGroupAdmin(int userId,int groupId) throws OZCPException {
		// Code 306; the removal counterpart of addGroupAdmin.
		OZRepositoryRequestGroupAdmin addCA = new OZRepositoryRequestGroupAdmin();
		OZRepositoryResponseGroupAdmin addCAS = null;
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(306);
			addCA.setUserId(userId);
			addCA.setGroupId(groupId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseGroupAdmin) receiveMessage();
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  remove Group Admin  ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	
	
	
	/**
	 * 加category admin
	 * 
	 * @param userId
	 * @param categoryId
	 * @throws OZCPException
	 */
	public void addCategoryAdmin(int userId,int categoryId) throws OZCPException {
		// Code 307 on the non-CM category request, with user and category ids.
		OZRepositoryRequestCategory addCA = new OZRepositoryRequestCategory();
		OZRepositoryResponseCategory addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(307);
			addCA.setUserId(userId);
			addCA.setCategoryId(categoryId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseCategory) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  add Category Admin  ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	
	/**
	 * 删除category admin
	 * 
	 * @param userId
	 * @param categoryId
	 * @throws OZCPException
	 */
	public void removeCategoryAdmin(int userId,int categoryId) throws OZCPException {
		// Code 308; the removal counterpart of addCategoryAdmin.
		OZRepositoryRequestCategory addCA = new OZRepositoryRequestCategory();
		OZRepositoryResponseCategory addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(308);
			addCA.setUserId(userId);
			addCA.setCategoryId(categoryId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseCategory) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  remove Category Admin  ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	/**
	 * 加item admin
	 * 
	 * @param userId
	 * @param itemId
	 * @throws OZCPException
	 */
	public void addItemAdmin(int userId,int itemId) throws OZCPException {
		// Code 309 with user and item ids on the non-CM item request.
		OZRepositoryRequestItem addCA = new OZRepositoryRequestItem();
		OZRepositoryResponseItem addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(309);
			addCA.setUserId(userId);
			addCA.setItemId(itemId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseItem) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  add Item Admin  ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	

	/**
	 * 删除item admin
	 * 
	 * @param userId
	 * @param itemId
	 * @throws OZCPException
	 */
	public void removeItemAdmin(int userId,int itemId) throws OZCPException {
		// Code 310; the removal counterpart of addItemAdmin.
		OZRepositoryRequestItem addCA = new OZRepositoryRequestItem();
		OZRepositoryResponseItem addCAS = null;
		
		try {
			connect();
			setUserInMessage(addCA);
			addCA.setType(310);
			addCA.setUserId(userId);
			addCA.setItemId(itemId);
			
			sendMessage(addCA);
			addCAS = (OZRepositoryResponseItem) receiveMessage();
	
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  remove Item Admin ", e);
			throw new OZCPException(e.getMessage());
		}

	}
	
	/**
	 * 获取用户在目录上的权限
	 * 
	 * @param categoryId
	 * @param userId
	 * @throws OZCPException
	 */
	public byte getUserAuthToCategory(int categoryId,int userId)throws OZCPException {
		// Code 150 with the category id and user id.
		OZRepositoryRequestAuthority array = new OZRepositoryRequestAuthority();
		OZRepositoryResponseAuthority permission = null;
		byte result=0;
		try {
			connect();
			setUserInMessage(array);
			array.setType(150);
			array.setCategoryId(categoryId);
			array.setUserId(userId);
			
			sendMessage(array);
			permission = (OZRepositoryResponseAuthority) receiveMessage();
			// The permission byte is copied out of the reply before release().
			result=permission.getPermission();
			
			release();
		} catch (IOException e) {
			logger6.error("Error occured during  remove Item Admin ", e);
		}catch(OZCPException ex)
		{
			ex.printStackTrace();
		}
		return result;

	}
	/**
	 * 获取用户作为特权管理员时，可以管理的组
	 * 
	 * @param userId
	 * @throws OZCPException
	 */
	public RepositoryGroupList getGroupListUnderAdminUser(int userId) throws OZCPException {
		// Code 311 on the non-CM group-list request, with only a user id set.
		OZRepositoryRequestGroupList listgS = new OZRepositoryRequestGroupList();
		OZRepositoryResponseGroupList listgES = null;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(311);
				listgS.setUserId(userId);

				sendMessage(listgS);
				listgES = (OZRepositoryResponseGroupList) receiveMessage();
				release();
			} catch (IOException e) {
				logger6.error("Error occured during get group infos in group", e);
				throw new OZCPException(e.getMessage());
			}
			return listgES.getGroupInfoList();
	}
	
	public void updateItemDescription(int itemId,String description) throws OZCPException
	{
		// Code 183 sets a new description for the item. The catch here, and in the authority
		// methods that follow, rethrows without logging.
		OZRepositoryRequestItem listgS = new OZRepositoryRequestItem();
		OZRepositoryResponseItem listgES = null;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(183);
				listgS.setItemId(itemId);
				listgS.setItemDescription(description);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseItem)  receiveMessage();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
		
	}
	public void updateItemUserAuth(int userId,int itemId,byte autority) throws OZCPException
	{
		// Code 133 assigns a permission byte for a user on an item. userId is the first parameter
		// here, while getUserAuthToItem takes the item id first.
		OZRepositoryRequestAuthority listgS = new OZRepositoryRequestAuthority();
		OZRepositoryResponseAuthority listgES = null;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(133);
				listgS.setUserId(userId);
				listgS.setItemId(itemId);
				listgS.setPermission(autority);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseAuthority) receiveMessage();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
		
	}
	public void updateItemGroupAuth(int groupId,int itemId,byte autority) throws OZCPException
	{
		// Code 134; the group version of updateItemUserAuth.
		OZRepositoryRequestAuthority listgS = new OZRepositoryRequestAuthority();
		OZRepositoryResponseAuthority listgES = null;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(134);
				listgS.setGroupId(groupId);
				listgS.setItemId(itemId);
				listgS.setPermission(autority);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseAuthority) receiveMessage();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
		
	}
	
	/**
	 * Code 135. The initial 0 is never returned: the only return path follows the assignment from
	 * the reply, and the IOException path throws.
	 */
	public byte getUserAuthToItem(int itemId,int userId) throws OZCPException
	{
		OZRepositoryRequestAuthority listgS = new OZRepositoryRequestAuthority();
		OZRepositoryResponseAuthority listgES = null;
		byte permission=0;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(135);
				listgS.setItemId(itemId);
				listgS.setUserId(userId);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseAuthority) receiveMessage();
				permission=listgES.getPermission();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
			return permission;
	}
	
    /**
     * Code 136 with the item id, then the group id; same flow as getUserAuthToItem.
     */
    public byte getGroupAuthToItem(int itemId,int groupId) throws OZCPException
    {
    	OZRepositoryRequestAuthority listgS = new OZRepositoryRequestAuthority();
		OZRepositoryResponseAuthority listgES = null;
		byte permission=0;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(136);
				listgS.setItemId(itemId);
				listgS.setGroupId(groupId);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseAuthority) receiveMessage();
				permission=listgES.getPermission();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
			return permission;
    	
    }

    /**
     * Code 148 on the CM authority class. updateCategoryGroupAuth sends code 149 on the non-CM
     * class.
     */
    public void updateCategoryUserAuth(int userId,int categoryId,byte autority) throws OZCPException
    {
    	OZRepositoryRequestAuthorityCM listgS = new OZRepositoryRequestAuthorityCM();
		OZRepositoryResponseAuthority listgES = null;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(148);
				listgS.setUserId(userId);
				listgS.setCategoryId(categoryId);
				listgS.setPermission(autority);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseAuthority) receiveMessage();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
    	
    }
    
    /**
     * Code 149 sets a group's permission byte on a category.
     */
    public void updateCategoryGroupAuth(int groupId,int categoryId,byte autority) throws OZCPException
    {
    	OZRepositoryRequestAuthority listgS = new OZRepositoryRequestAuthority();
		OZRepositoryResponseAuthority listgES = null;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(149);
				listgS.setGroupId(groupId);
				listgS.setCategoryId(categoryId);
				listgS.setPermission(autority);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseAuthority) receiveMessage();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
    	
    }
    
    /**
     * Code 151 with the category id, then the group id. The byte is read before release(), and the
     * initial 0 is never returned.
     */
    public byte getGroupAuthToCategory(int categoryId,int groupId) throws OZCPException
    {
    	OZRepositoryRequestAuthorityCM listgS = new OZRepositoryRequestAuthorityCM();
		OZRepositoryResponseAuthority listgES = null;
		byte permission=0;
		 try {
				connect();
				setUserInMessage(listgS);
				listgS.setType(151);
				listgS.setCategoryId(categoryId);
				listgS.setGroupId(groupId);

				sendMessage(listgS);
				
				listgES = (OZRepositoryResponseAuthority) receiveMessage();
				permission=listgES.getPermission();
				release();
			} catch (IOException e) {
				throw new OZCPException(e.getMessage());
			}
			return permission;
    	
    }
    
    
    /**
     * Code 182 on the user-list messages. The reply's single getUserInfo entry is returned rather
     * than its list.
     */
    public RepositoryUser getUserInfo(int userId) throws OZCPException
    {
    	OZRepositoryRequestUserListCM listiUR = new OZRepositoryRequestUserListCM();
		OZRepositoryResponseUserList listiUS = null;
		try {
			connect();
			setUserInMessage(listiUR);
			listiUR.setType(182);
			listiUR.setUserId(userId);

			sendMessage(listiUR);
			listiUS = (OZRepositoryResponseUserList) receiveMessage();

			release();
		} catch (IOException e) {
			logger6.error("Error occured during get user infos", e);
			throw new OZCPException(e.getMessage());
		}
		return listiUS.getUserInfo();
    }
    
    /**
     * Builds a channel to the local host and prints the available() count of a local file; no
     * repository request is sent.
     */
    public static void main(String args[]) {
		try {
			String filename="F:/FTPRoot/Friends/Season10/[adrenalin]_friends.1004.the_one_with_the_cake.pdtv_xvid-fov.avi";
			OZFrameworkRepositoryAPI main=new OZFrameworkRepositoryAPI("127.0.0.1",8004,"admin","admin",true);
			FileInputStream fis=new FileInputStream(filename);
			int length=fis.available();
			System.out.println(length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
