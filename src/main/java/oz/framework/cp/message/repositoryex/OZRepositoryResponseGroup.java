/*
 * Carries the reply to a group management request: envelope, an int type code, then one payload
 * chosen by that code. The payload is a group or user id string, a boolean, a single group info,
 * or a serialized user or group info list. read and write switch over the same IOZRepositoryGroup
 * constants with the same case groupings, so they must change together to keep the byte layout in
 * step.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 
 * Class Name		 : OZRepositoryResponseGroup.java
 * Description		 : 그룹 요청에 대한 응답 프로토콜
 *
 */
public class OZRepositoryResponseGroup
	extends 
		OZCPResponseAbstract {
	/************************************ STATIC ATTRIBUTION DECLARATION *******************************/
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseGroup");
	/************************************ ATTRIBUTION DECLARATION *******************************/
	private int type;
	
	private String groupID;

	private String userID;
	
	/**
	 * Both booleans travel as one boolean on the wire. groupable is used only by
	 * ACCESS_IS_USER_GROUP_ADMIN; successable serves the modify-description, delete, transfer and
	 * admin add or remove types.
	 */
	private boolean successable;
	
	private boolean groupable;
	
	private OZUserInfoListImpl userInfoList;
	
	private OZGroupInfoImpl groupInfo;
	
	private OZGroupInfoListImpl groupInfoList;
	
	
	/************************************ CONSTRUCTOR DECLARATION *******************************/
	
	public OZRepositoryResponseGroup() {
		// write emits this string ahead of the envelope; it does not follow a rename or move of
		// the class unless edited here.
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseGroup");
	}
	
	public final int getType() {return type;}
	public final void setType(int type) {this.type = type;}	
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getGroupID() {
		return groupID;
	}
	
	public void setUserID(String userID){
		this.userID = userID;
	}

	public String getUserID(){
		return userID;
	}
	
	public void setSuccessable(boolean successable) {
		this.successable = successable;
	}

	public boolean isSuccessable() {
		return successable;
	}

	public void setGroupable(boolean groupable) {
		this.groupable = groupable;
	}

	public boolean getGroupable() {
		return groupable;
	}
	
	public void setUserInfoList(OZUserInfoListImpl userInfoList) {
		this.userInfoList = userInfoList;
	}

	public IOZUserInfoList getUserInfoList() {
		return userInfoList;
	}

	public void setGroupInfo(OZGroupInfoImpl groupInfo) {
		this.groupInfo = groupInfo;
	}

	public IOZGroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfoList(OZGroupInfoListImpl groupInfoList) {
		this.groupInfoList = groupInfoList;
	}

	public IOZGroupInfoList getGroupInfoList() {
		return groupInfoList;
	}
	
	/************************************ FUNCTIONAL METHOD DECLARATION *******************************/
	@Override
	public void read(OZDataInputStream is) throws IOException {
		try {
			// read starts at the envelope. The class-name string that write puts first must be
			// consumed before this method is called.
			env.read(is);

			setType(is.readInt());

			// Case labels that share a body also share a payload layout. Java requires every
			// constant here to be distinct, and an unmatched type reads nothing further.
			switch(type){
				case IOZRepositoryGroup.ACCESS_CREATE_GROUP		: 
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_NAME		: 
					groupID = is.readString(); break;
					
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_DESC		: 
				case IOZRepositoryGroup.ACCESS_DELETE_GROUP		: 
				case IOZRepositoryGroup.ACCESS_TRANSFER_USER		: 
				case IOZRepositoryGroup.ACCESS_TRANSFER_GROUP	: 
					successable = is.readBoolean(); break;
					
				case IOZRepositoryGroup.ACCESS_CREATE_USER_IN_GROUP		:  
					userID = is.readString(); break;
					
				case IOZRepositoryGroup.ACCESS_GET_USERINFO_LIST_IN_GROUP		: 
					userInfoList = new OZUserInfoListImpl();
					userInfoList.read(is);	
					break;
					
				// ACCESS_GET_GROUPINFO and ACCESS_GET_PARENT_GROUPINFO both carry one group info
				// object and reuse the groupInfo field.
				case IOZRepositoryGroup.ACCESS_GET_GROUPINFO	: 
					groupInfo = new OZGroupInfoImpl();
					groupInfo.read(is);
					break;
					
				case IOZRepositoryGroup.ACCESS_GET_SUBGROUPINFO_LIST	: 
					groupInfoList = new OZGroupInfoListImpl();
					groupInfoList.read(is);	
					break;
					
				case IOZRepositoryGroup.ACCESS_GET_PARENT_GROUPINFO	: 
					groupInfo = new OZGroupInfoImpl();
					groupInfo.read(is);
					break;
					
				// This reuses groupID, the same string field that the create and rename types
				// fill.
				case IOZRepositoryGroup.ACCESS_GET_GROUPID_OF_USER	: 
					groupID = is.readString(); break;
					
				case IOZRepositoryGroup.ACCESS_ADD_GROUP_ADMIN	: 
				case IOZRepositoryGroup.ACCESS_REMOVE_GROUP_ADMIN	: 
					successable = is.readBoolean(); break;
					
				case IOZRepositoryGroup.ACCESS_IS_USER_GROUP_ADMIN	: 
					groupable = is.readBoolean(); break;
					
				// The admin list arrives in userInfoList, the same field the group member list
				// uses, so the type decides what the list holds.
				case IOZRepositoryGroup.ACCESS_GET_USER_ADMIN_LIST_IN_GROUP	: 
					userInfoList = new OZUserInfoListImpl();
					userInfoList.read(is);	
					break;
					
				case IOZRepositoryGroup.ACCESS_GET_GROUPINFO_LIST	: 
					groupInfoList = new OZGroupInfoListImpl();
					groupInfoList.read(is);	
					break;
			}
			
		} catch(IOException e) {
			// The IOException is logged and rethrown unchanged, so the caller still sees the
			// failure.
			log.error("Error occured during reading Message via network", e);
			throw e;
		} // end of try - catch
	}

	@Override
	public void write(OZDataOutputStream os) throws IOException {
		try {
			os.writeString(getClassName());
			env.write(os);

			// The order is class name, envelope, type, then payload, and read consumes everything
			// after the class name.
			os.writeInt(getType());

			// Must mirror read case for case. The field for the chosen type must be set first: a
			// null userInfoList, groupInfo or groupInfoList throws NullPointerException, which
			// escapes the IOException logging. An unknown type writes no payload.
			switch(type){
				case IOZRepositoryGroup.ACCESS_CREATE_GROUP		: 
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_NAME		: 
					os.writeString(groupID); break;
					
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_DESC		: 
				case IOZRepositoryGroup.ACCESS_DELETE_GROUP		: 
				case IOZRepositoryGroup.ACCESS_TRANSFER_USER		: 
				case IOZRepositoryGroup.ACCESS_TRANSFER_GROUP	: 
					os.writeBoolean(successable); break;
					
				case IOZRepositoryGroup.ACCESS_CREATE_USER_IN_GROUP		: 
					os.writeString(userID); break;
					
				case IOZRepositoryGroup.ACCESS_GET_USERINFO_LIST_IN_GROUP		: 
					userInfoList.write(os);	break;
					
				case IOZRepositoryGroup.ACCESS_GET_GROUPINFO	: 
					groupInfo.write(os); break;
					
				case IOZRepositoryGroup.ACCESS_GET_SUBGROUPINFO_LIST	: 
					groupInfoList.write(os); break;
					
				case IOZRepositoryGroup.ACCESS_GET_PARENT_GROUPINFO	: 
					groupInfo.write(os); break;
					
				case IOZRepositoryGroup.ACCESS_GET_GROUPID_OF_USER	: 
					os.writeString(groupID); break;
					
				case IOZRepositoryGroup.ACCESS_ADD_GROUP_ADMIN	: 
				case IOZRepositoryGroup.ACCESS_REMOVE_GROUP_ADMIN	: 
					os.writeBoolean(successable); break;
					
				case IOZRepositoryGroup.ACCESS_IS_USER_GROUP_ADMIN	: 
					os.writeBoolean(groupable); break;
					
				case IOZRepositoryGroup.ACCESS_GET_USER_ADMIN_LIST_IN_GROUP	: 
					userInfoList.write(os);	break;
					
				case IOZRepositoryGroup.ACCESS_GET_GROUPINFO_LIST	: 
					groupInfoList.write(os); break;
			}
			
			
			// The flush comes after the payload, so the peer can read the whole message.
			os.flush();
		} catch(IOException e) {
			log.error("Error occured in writing Message on network", e);
			throw e;
		} // end of try - catch
	}
	
	
	
}
