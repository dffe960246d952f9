/*
 * Holds one user's account record and moves it across the framework's streams as a named attribute
 * list. It can be filled by copying another IOZUserInfo, by converting a RepositoryUser with help
 * from OZFrameworkRepositoryExAPI, or by read. Write and read use the same keys, so a written
 * record reads back field for field except the password: write always sends it empty and read
 * always clears it.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import oz.framework.cp.client.OZFrameworkRepositoryExAPI;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.RepositoryUser;
import oz.framework.repository.UserGroup;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;

public class OZUserInfoImpl implements IOZCPable, IOZUserInfo {

	private String userID;

	private String password;

	private String userName;

	private String groupID;

	private String groupName;

	private String desc;

	private long updateUserTime;

	private boolean loggedIn;

	private String sessionID;

	private boolean loginEnabled;

	private String loginIP;

	private long lastLoginTime;

	public OZUserInfoImpl() {
	}

	/**
	 * Copies every property the interface exposes, including perm and allowip; the list class uses
	 * this to turn any IOZUserInfo into an instance it can write.
	 */
	public OZUserInfoImpl(IOZUserInfo oZUserInfoIF) {
		setUserID(oZUserInfoIF.getUserID());
		setPassword(oZUserInfoIF.getPassword());
		setUserName(oZUserInfoIF.getUserName());
		setGroupID(oZUserInfoIF.getGroupID());
		setGroupName(oZUserInfoIF.getGroupName());
		setDesc(oZUserInfoIF.getDesc());
		setUpdateUserTime(oZUserInfoIF.getUpdateUserTime());
		setLoggedin(oZUserInfoIF.isLoggedIn());
		setSessionID(oZUserInfoIF.getSessionID());
		setLoginEnabled(oZUserInfoIF.isLoginEnabled());
		setLoginIP(oZUserInfoIF.getLoginIP());
		setLastLoginTime(oZUserInfoIF.getLastLoginTime());
		setPerm(oZUserInfoIF.getPerm());
		setAllowip(oZUserInfoIF.getAllowip());
	}

	/**
	 * Both userID and userName take the repository user's name. The group fields are set once per
	 * group in order, so with several groups the last one's values remain, and with none groupID
	 * and groupName stay null. Update time, login IP and last login time start at 0 or empty.
	 */
	public OZUserInfoImpl(RepositoryUser user, OZFrameworkRepositoryExAPI api) {
		setUserID(user.getUserName());
		setPassword(user.getPassWord());
		setUserName(user.getUserName());
		Vector grpList = user.getGroupList();
		for (int i = 1; i <= grpList.size(); i++) {
			UserGroup userGroup = (UserGroup) grpList.elementAt(i - 1);
			try {
				// groupID receives what api.getGroupName returns for the group's id; if that call
				// throws, "/" is stored instead and the loop goes on.
				setGroupID(api.getGroupName(userGroup.groupId));
			} catch (Exception e) {
				setGroupID("/");
			}
			setGroupName(userGroup.groupName);
		}
		setDesc(user.getDescription());
		setUpdateUserTime(0);
		setLoggedin(user.getIsLoggedIn());
		// Appending "" stores the session id in its string form.
		setSessionID(user.getSessionID() + "");
		setLoginEnabled(user.getIsLoginEnabled());
		setLoginIP("");
		setLastLoginTime(0);

		// The permission is the bitwise OR of the three permission sets, so a bit granted by any
		// of them is kept; for example direct 1, indirect 4 and permission 0 give 5.
		int perm = (user.getDirectPermission() | user.getInDirectPermission() | user.getPermission());
		setPerm(perm);
		setAllowip(user.getAllowIp());
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserID() {
		return userID;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setUpdateUserTime(long updateUserTime) {
		this.updateUserTime = updateUserTime;
	}

	public long getUpdateUserTime() {
		return updateUserTime;
	}

	public void setLoggedin(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setLoginEnabled(boolean loginEnabled) {
		this.loginEnabled = loginEnabled;
	}

	public boolean isLoginEnabled() {
		return loginEnabled;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	private int perm = 0;

	public void setPerm(int p) {
		this.perm = p;
	}

	public int getPerm() {
		return perm;
	}

	private String allowip;

	public void setAllowip(String allowip) {
		this.allowip = allowip;
	}

	public String getAllowip() {
		return allowip;
	}

	public void read(OZDataInputStream dataInputStream) throws IOException {
		OZAttributeList oZAttributeList = new OZAttributeList();
		oZAttributeList.read(dataInputStream);
		setUserID(oZAttributeList.get("uID"));
		setPassword(oZAttributeList.get("pwd"));
		// The password just read is overwritten, so after read the password is always the empty
		// string.
		setPassword("");
		setUserName(oZAttributeList.get("uName"));
		setGroupID(oZAttributeList.get("gID"));
		setGroupName(oZAttributeList.get("gName"));
		setDesc(oZAttributeList.get("desc"));
		// Long.parseLong throws NumberFormatException when the value is not a decimal number,
		// which ends read partway with the earlier fields already set; the same holds for
		// lastLoginTime.
		setUpdateUserTime(Long.parseLong(oZAttributeList.get("updateUserTime")));
		setLoggedin(StringUtil2.isTrue(oZAttributeList.get("isLogin")));
		setSessionID(oZAttributeList.get("sessionID"));
		setLoginEnabled(StringUtil2.isTrue(oZAttributeList.get("loginEnabled")));
		setLoginIP(oZAttributeList.get("loginIP"));
		setLastLoginTime(Long.parseLong(oZAttributeList.get("lastLoginTime")));
		// Unlike the two time fields, a perm value that fails to parse falls back to 0 instead of
		// failing the read.
		try {
			int p = Integer.parseInt(oZAttributeList.get("perm"));
			setPerm(p);
		} catch (Exception e) {
			setPerm(0);
		}
		setAllowip(oZAttributeList.get("allowip"));
	}

	/**
	 * Stores each field as a string under the keys read expects; numbers become decimal text and
	 * booleans become "true" or "false".
	 */
	public void write(OZDataOutputStream dataOutputStream) throws IOException {
		OZAttributeList userList = new OZAttributeList();
		userList.put("uID", getUserID());
		// An empty value goes out under "pwd" whatever password this object holds.
		userList.put("pwd", "");
		userList.put("uName", getUserName());
		userList.put("gID", getGroupID());
		userList.put("gName", getGroupName());
		userList.put("desc", getDesc());
		userList.put("updateUserTime", getUpdateUserTime() + "");
		userList.put("isLogin", isLoggedIn() + "");
		userList.put("sessionID", getSessionID());
		userList.put("loginEnabled", isLoginEnabled() + "");
		userList.put("loginIP", getLoginIP());
		userList.put("lastLoginTime", getLastLoginTime() + "");
		userList.put("perm", getPerm() + "");
		userList.put("allowip", getAllowip());
		userList.write(dataOutputStream);
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("UserID = " + getUserID() + "\n");
		stringBuffer.append("Userpwd = " + "\n");
		stringBuffer.append("UserName = " + getUserName() + "\n");
		stringBuffer.append("GroupID = " + getGroupID() + "\n");
		stringBuffer.append("GroupName = " + getGroupName() + "\n");
		stringBuffer.append("Desc = " + getDesc() + "\n");
		// The update time is shown as a local date, while LastLoginTime below is printed as its
		// raw millisecond count; the password line carries no value.
		stringBuffer.append("UpdateUserTime = " + (new Date(getUpdateUserTime())).toLocaleString() + "\n");
		stringBuffer.append("IsLogin = " + isLoggedIn() + "\n");
		stringBuffer.append("SessionID = " + getSessionID() + "\n");
		stringBuffer.append("LoginEnabled = " + isLoginEnabled() + "\n");
		stringBuffer.append("LoginIP = " + getLoginIP() + "\n");
		stringBuffer.append("LastLoginTime = " + getLastLoginTime() + "\n");
		stringBuffer.append("Perm = " + getPerm() + "\n");
		stringBuffer.append("allowip = " + getAllowip() + "\n");
		return stringBuffer.toString();
	}

}
