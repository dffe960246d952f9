/*
 * Holds one repository user's account data: name, id, group memberships, description, password,
 * session and login state, two permission bytes and an allowed IP. read and write convert it to
 * and from an OZAttributeList of short string keys, using the same keys in both directions. Groups
 * are flattened to a count under "g#" plus "gid<i>"/"gname<i>" pairs numbered from 1. The
 * login-enabled flag has accessors but is not part of the serialized form.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

public class RepositoryUser implements OZRepositoryUser{

	private String userName;
	private int userId;
	private Vector groupList = new Vector();
	private String description;
	private String passWord;
	private boolean isLoggedIn;
	private int sessionID;
	private byte directPermission;
	private byte indirectPermission;
	private boolean isLoginEnabled;
	private String allowIp;

	public void setUserName(String userName) {this.userName = userName;}

	public void setUserId(int userId) {this.userId = userId;}

	/**
	 * Appends without checking for an existing entry, so the same group id can be listed more than
	 * once.
	 */
	public void addGroup(int groupId, String groupName){
		groupList.addElement(new UserGroup(this, groupId, groupName));
	}

	public void setDescription(String description) {this.description = description;}

	public void setDirectPermission(byte directPermission){
		this.directPermission = directPermission;
	}

	public void setIsLoggedIn(boolean isLoggedIn) {this.isLoggedIn = isLoggedIn;}

	public void setSessionID(int sessionID) {this.sessionID = sessionID;}

	public void setIsLoginEnabled(boolean isLoginEnabled) {this.isLoginEnabled = isLoginEnabled;}

	public String getUserName(){return userName;}

	public int getUserID(){return userId;}

	/**
	 * Returns the live Vector, so a caller's changes alter this user and what write emits.
	 */
	public Vector getGroupList(){return groupList;}

	public String getDescription(){return description;}

	public String getPassWord(){return passWord;}

	/**
	 * Effective permission is the bitwise OR of both bytes, e.g. direct 0x01 and indirect 0x04
	 * give 0x05; the cast back keeps only the low 8 bits.
	 */
	public byte getPermission(){
		return (byte)(directPermission | indirectPermission);
	}

	public byte getDirectPermission(){ return directPermission; }

	public byte getInDirectPermission(){return indirectPermission;}

	public boolean getIsLoggedIn(){
		return isLoggedIn;
	}

	public int getSessionID(){return sessionID;}

	public boolean getIsLoginEnabled(){return isLoginEnabled;}

	public String getAllowIp(){return allowIp;}

	public void read(OZDataInputStream dis) throws IOException{
		OZAttributeList attrs = new OZAttributeList();
		attrs.read(dis);
		userName = attrs.get("n");
		userId   = Integer.parseInt(attrs.get("u"));
		// Groups are read from index 1 to g# inclusive, matching write; a count of 0 adds none.
		int gnum = Integer.parseInt(attrs.get("g#"));
		for(int i=1; i<=gnum; i++){
			addGroup(Integer.parseInt(attrs.get("gid"+i)), attrs.get("gname"+i));
		}
		description        = attrs.get("d");
		passWord           = attrs.get("p");
		// Values outside byte range wrap on the cast, e.g. "300" becomes 44; a non-integer string
		// makes parseInt throw NumberFormatException.
		directPermission   = (byte)Integer.parseInt(attrs.get("dp"));
		indirectPermission = (byte)Integer.parseInt(attrs.get("idp"));
		sessionID          = Integer.parseInt(attrs.get("s"));
		// Only "t", in either case, means logged in; any other text gives false.
		isLoggedIn         = (attrs.get("l").equalsIgnoreCase("t"))?true:false;
		allowIp            = attrs.get("ip");
	}

	public void write(OZDataOutputStream dos) throws IOException{
		OZAttributeList attrs = new OZAttributeList();
		attrs.put("n", userName);
		attrs.put("u", Integer.toString(userId));
		int gnum = groupList.size();
		attrs.put("g#", Integer.toString(gnum));
		for(int i=1; i<=gnum; i++){
			UserGroup group = ((UserGroup)groupList.elementAt(i-1));
			attrs.put("gid"+i, Integer.toString(group.groupId));
			attrs.put("gname"+i, group.groupName);
		}
		attrs.put("d", description);
		attrs.put("p", passWord);
		// Integer.toString of a byte gives its signed decimal, e.g. (byte)0x80 is written as
		// "-128" and reads back unchanged.
		attrs.put("dp", Integer.toString(directPermission));
		attrs.put("idp", Integer.toString(indirectPermission));
		attrs.put("s", Integer.toString(sessionID));
		attrs.put("l", isLoggedIn?"t":"f");
		attrs.put("ip", allowIp);
		attrs.write(dos);
	}

}
