/*
 * Keeps an ordered list of IOZUserInfo records and moves it across the framework's streams as a
 * count followed by that many user records. The list can come from another IOZUserInfoList, from a
 * repository UserList converted entry by entry, or from read.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.client.OZFrameworkRepositoryExAPI;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.UserList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

public class OZUserInfoListImpl implements IOZCPable, IOZUserInfoList {

	private Vector infoList = new Vector();

	public OZUserInfoListImpl() {
	}

	public OZUserInfoListImpl(IOZUserInfoList oZUserInfoListIF) {
		for (int i = 0; i < oZUserInfoListIF.getSize(); i++) {
			this.infoList.add(oZUserInfoListIF.getUserInfo(i));
		}
	}

	public OZUserInfoListImpl( UserList userList, OZFrameworkRepositoryExAPI api) {
		for (int i = 0; i < userList.getCount(); i++) {			
			this.infoList.add(new OZUserInfoImpl(userList.getUser(i),api));
		}
	}
	
	public void addUserInfo(IOZUserInfo iOZUserInfo) {
		this.infoList.add(iOZUserInfo);
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException when cnt is not between 0 and
	 * getSize() - 1.
	 */
	public IOZUserInfo getUserInfo(int cnt) {
		return (IOZUserInfo) this.infoList.elementAt(cnt);
	}

	public int getSize() {
		return this.infoList.size();
	}

	/**
	 * Returns a new array holding the current elements, so later adds to the list do not change
	 * it.
	 */
	public IOZUserInfo[] getUserInfos() {
		IOZUserInfo[] infos = new IOZUserInfo[this.getSize()];
		this.infoList.copyInto(infos);
		return infos;
	}

	public void read(OZDataInputStream dataInputStream) throws IOException {
		// Starts a fresh list, so earlier entries are dropped rather than appended to.
		this.infoList = new Vector();
		int length = dataInputStream.readInt();
		OZUserInfoImpl oZUserInfoImpl = null;
		for (int k = 0; k < length; k++) {
			oZUserInfoImpl = new OZUserInfoImpl();
			oZUserInfoImpl.read(dataInputStream);
			this.addUserInfo(oZUserInfoImpl);
		}
	}

	public void write(OZDataOutputStream dataOutputStream) throws IOException {
		int length = getSize();
		dataOutputStream.writeInt(length);
		OZUserInfoImpl oZUserInfoImpl = null;
		for (int k = 0; k < length; k++) {
			// Each entry is copied into an OZUserInfoImpl first, so entries of any IOZUserInfo
			// implementation can be written; that copy's write sends an empty password.
			oZUserInfoImpl = new OZUserInfoImpl(getUserInfo(k));
			oZUserInfoImpl.write(dataOutputStream);
		}
	}

}
