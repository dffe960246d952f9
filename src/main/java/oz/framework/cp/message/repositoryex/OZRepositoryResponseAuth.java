/*
 * Carries the reply to a repository permission request over the wire: an envelope block, an int
 * type code, then one payload chosen by that code. The payload is a boolean success flag, an int
 * permission value, or a serialized group, user, item or category info list. read and write walk
 * matching switches, so the byte layout of every type is defined twice and the two must change
 * together. Each call reads or writes only the field that matches the type; the other fields keep
 * whatever they already held.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 
 * Class Name		 : OZRepositoryResponseAuth.java
 * Description		 : 인증 요청에 대한 응답 프로토콜
 *
 */
public class OZRepositoryResponseAuth 
	extends 
		OZCPResponseAbstract {
	/************************************ STATIC ATTRIBUTION DECLARATION *******************************/
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseAuth");
	/************************************ ATTRIBUTION DECLARATION *******************************/
	
	private int type;
	
	private String userID;

	private String userName;
	
	/**
	 * Payload of the four modify types; perm below is the payload of the four single permission
	 * lookup types.
	 */
	private boolean successable; 
	
	private int perm;
	
	/**
	 * Each list field serves its own list lookup types, and a given read fills only the one
	 * matching its type.
	 */
	private OZItemInfoListImpl itemInfoList;
	
	private OZUserInfoListImpl userInfoList;

	private OZGroupInfoListImpl groupInfoList;
	
	private OZCategoryInfoListImpl categoryInfoList;
	
	/************************************ CONSTRUCTOR DECLARATION *******************************/
	
	public OZRepositoryResponseAuth() {
		// write emits this string before the envelope. It tracks the fully qualified class name,
		// so moving or renaming the class does not change it unless it is edited here too.
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseAuth");
	}
	
	/**
	 * type picks the payload in both read and write, so set it before calling write.
	 */
	public final int getType() {return type;}
	public final void setType(int type) {this.type = type;}

	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public String getUserID() {
		return userID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setSuccessable(boolean successable) {
		this.successable = successable;
	}

	public boolean isSuccessable() {
		return successable;
	}

	public void setPerm(int perm) {
		this.perm = perm;
	}

	public int getPerm() {
		return perm;
	}

	/**
	 * The setter takes the concrete list type because read and write call that type's own read and
	 * write; the getter hands back only the interface.
	 */
	public void setItemInfoList(OZItemInfoListImpl itemInfoList) {
		this.itemInfoList = itemInfoList;
	}

	public IOZItemInfoList getItemInfoList() {
		return itemInfoList;
	}

	public void setUserInfoList(OZUserInfoListImpl userInfoList) {
		this.userInfoList = userInfoList;
	}

	public IOZUserInfoList getUserInfoList() {
		return userInfoList;
	}

	public void setGroupInfoList(OZGroupInfoListImpl groupInfoList) {
		this.groupInfoList = groupInfoList;
	}

	public IOZGroupInfoList getGroupInfoList() {
		return groupInfoList;
	}

	public void setCategoryInfoList(OZCategoryInfoListImpl categoryInfoList) {
		this.categoryInfoList = categoryInfoList;
	}

	public OZCategoryInfoListImpl getCategoryInfoList() {
		return categoryInfoList;
	}

	
	/************************************ FUNCTIONAL METHOD DECLARATION *******************************/
	@Override
	public void read(OZDataInputStream is) throws IOException {
		// An IOException from the envelope, the type or the payload is logged and rethrown
		// unchanged, so the caller still sees it. Other exceptions pass through without being
		// logged.
		try {
			// read begins at the envelope, while write puts the class name first. The class-name
			// string must therefore already be consumed from the stream when this runs.
			env.read(is);
			
			// The payload layout is unknown until this int is read. setType stores it before the
			// switch below tests it.
			setType(is.readInt());

			// the payload depends on the response type (bit flag values)
			switch(type){
				case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_MODIFY_CATEGORY_GROUPAUTH		: 
					successable = is.readBoolean();
					break;
					
				case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPAUTH_TO_CATEGORY		: 
					perm = is.readInt();
					break;
					
				case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_CATEGORY		: 
					// A new list is built on each read and fills itself from the stream, so any
					// list held before is replaced rather than appended to.
					groupInfoList = new OZGroupInfoListImpl();
					groupInfoList.read(is);
					break;
					
				case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP_IN_CATEGORY		: 
					itemInfoList = new OZItemInfoListImpl();
					itemInfoList.read(is);
					break;
					
				case IOZRepositoryAuthGroupItem.ACCESS_TYPE_MODIFY_ITEM_GROUPAUTH		: 
					successable = is.readBoolean();
					break;
					
				case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPAUTH_TO_ITEM		: 
					perm = is.readInt();
					break;
					
				case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_ITEM		: 
					groupInfoList = new OZGroupInfoListImpl();
					groupInfoList.read(is);
					break;
					
				case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP	: 
					itemInfoList = new OZItemInfoListImpl();
					itemInfoList.read(is);
					break;
					
				case IOZRepositoryAuthUserCategory.ACCESS_TYPE_MODIFY_CATEGORY_USERAUTH	: 
					successable = is.readBoolean();
					break;
					
				case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERAUTH_TO_CATEGORY	: 
					perm = is.readInt();
					break;
					
				case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERLIST_AUTH_TO_CATEGORY	: 
					userInfoList = new OZUserInfoListImpl();
					userInfoList.read(is);
					break;
					
				case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER_IN_CATEGORY	: 
					itemInfoList = new OZItemInfoListImpl();
					itemInfoList.read(is);
					break;
					
				case IOZRepositoryAuthUserItem.ACCESS_TYPE_MODIFY_ITEM_USERAUTH	: 
					successable = is.readBoolean();
					break;
					
				case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERAUTH_TO_ITEM	: 
					perm = is.readInt();
					break;
					
				case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERLIST_AUTH_TO_ITEM	: 
					userInfoList = new OZUserInfoListImpl();
					userInfoList.read(is);
					break;
					
				case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER	: 
					itemInfoList = new OZItemInfoListImpl();
					itemInfoList.read(is);
					break;
					
				// These category list cases are ordinary cases, and their place at the end of the
				// switch has no effect on matching.
				case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_GROUP_IN_CATEGORY	: 
					categoryInfoList = new OZCategoryInfoListImpl();
					categoryInfoList.read(is);
					break;
					
				case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_USER_IN_CATEGORY	: 
					categoryInfoList = new OZCategoryInfoListImpl();
					categoryInfoList.read(is);
					break;
			}
			
		} catch(IOException exception) {
			log.error("Error occured during reading Message via network", exception);
			throw exception;
		} // end of try - catch
	}

	@Override
	public void write(OZDataOutputStream os) throws IOException {
		try {
			// Message order is class name, envelope, type int, then the payload; read mirrors
			// everything after the class name.
			os.writeString(getClassName());
			env.write(os);
			os.writeInt(getType());

			// Each case must write exactly what the matching case in read consumes. For a list
			// type the list field must be set first: a null list throws NullPointerException,
			// which is not an IOException and skips the logging below. An unknown type writes no
			// payload.
			switch(type){
			case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_MODIFY_CATEGORY_GROUPAUTH		: 
				os.writeBoolean(successable);
				break;
				
			case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPAUTH_TO_CATEGORY		: 
				os.writeInt(perm);
				break;

			case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_CATEGORY		: 
				groupInfoList.write(os);
				break;
				
			case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP_IN_CATEGORY		: 
				itemInfoList.write(os);
				break;
				
			case IOZRepositoryAuthGroupItem.ACCESS_TYPE_MODIFY_ITEM_GROUPAUTH		: 
				os.writeBoolean(successable);
				break;
				
			case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPAUTH_TO_ITEM		: 
				os.writeInt(perm);
				break;
				
			case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_ITEM		: 
				groupInfoList.write(os);
				break;
				
			case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP	: 
				itemInfoList.write(os);
				break;
				
			case IOZRepositoryAuthUserCategory.ACCESS_TYPE_MODIFY_CATEGORY_USERAUTH	: 
				os.writeBoolean(successable);
				break;
				
			case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERAUTH_TO_CATEGORY	: 
				os.writeInt(perm);
				break;
				
			case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERLIST_AUTH_TO_CATEGORY	: 
				userInfoList.write(os);
				break;
				
			case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER_IN_CATEGORY	: 
				itemInfoList.write(os);
				break;
				
			case IOZRepositoryAuthUserItem.ACCESS_TYPE_MODIFY_ITEM_USERAUTH	: 
				os.writeBoolean(successable);
				break;
				
			case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERAUTH_TO_ITEM	: 
				os.writeInt(perm);
				break;
				
			case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERLIST_AUTH_TO_ITEM	: 
				userInfoList.write(os);
				break;
				
			case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER	: 
				itemInfoList.write(os);
				break;
				
			case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_GROUP_IN_CATEGORY	: 
				categoryInfoList.write(os);
				break;
				
			case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_USER_IN_CATEGORY	: 
				categoryInfoList.write(os);
				break;
		}
			
			// The flush comes after the payload, so the peer can read the complete message without
			// waiting for more output.
			os.flush();
		} catch(IOException exception) {
			log.error("Error occured in writing Message on network", exception);
			throw exception;
		} // end of try - catch
	}
	
}
