/*
 * Lists user-management operations, each taking a session object and a user name, together with
 * ACCESS_ codes for them. The codes are plain int constants; getAccessTypeUser also returns an
 * int.
 */
package oz.framework.repositoryex;

import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

public interface IOZRepositoryUser {

	static final int ACCESS_USER_NOT				= 0x00000000;
	/**
	 * Each value from here through 0x200 is a distinct single bit, so these can be combined with
	 * OR and tested with AND.
	 */
	static final int ACCESS_CREATE_USER				= 0x00000001;
	static final int ACCESS_MODIFY_USER_NAME		= 0x00000002;
	static final int ACCESS_MODIFY_USER_PWD			= 0x00000004;
	static final int ACCESS_MODIFY_USER_DESC		= 0x00000008;
	static final int ACCESS_DELETE_USER				= 0x00000010;
	static final int ACCESS_GET_USERINFO			= 0x00000020;
	static final int ACCESS_CHECK_USER_PWD			= 0x00000040;
	static final int ACCESS_GET_USERINFO_LIST		= 0x00000080;

	static final int ACCESS_GET_IS_CHECK_ADMIN			= 0x00000100;
	static final int ACCESS_GET_USERINFO_LIST_IN_GROUP 	= 0x00000200;

	/**
	 * Unlike the values above, these are not single bits: 0x300 has the same bits as 0x100 |
	 * 0x200, and 0x500 those of 0x400 | 0x100, so a bitmask test cannot tell them apart.
	 */
	static final int ACCESS_ADD_ADMIN 					= 0x00000300;
	static final int ACCESS_REMOVE_ADMIN 				= 0x00000400;
	static final int ACCESS_MODIFY_ALLOWIP 				= 0x00000500;
	static final int ACCESS_GET_IS_EXTERNALLOGIN 		= 0x00000600;

	static final int ACCESS_GET_ADDMIN_COUNT 			= 0x00000700;
	static final int ACCESS_GET_ADMIN_LIST 				= 0x00000800;
	static final int ACCESS_GET_USER_HISTORY  			= 0x00000900;

	int getAccessTypeUser();

	IOZRepository getOZRepository() throws OZRepositoryException;

	/**
	 * Returns a String, where modifyUserPwd, modifyUserDesc and deleteUser return a boolean.
	 */
	String createUser(Object session, String userName, String password, String userDesc) throws OZRepositoryException;

	String modifyUserName(Object session, String name, String newname) throws OZRepositoryException;

	/**
	 * Takes both the old and the new password, so an implementation can check the old one before
	 * changing it.
	 */
	boolean modifyUserPwd(Object session, String name, String oldpassword, String newpassword) throws OZRepositoryException;

	boolean modifyUserDesc(Object session, String name, String desc) throws OZRepositoryException;

	boolean deleteUser(Object session, String name) throws OZRepositoryException;

	IOZUserInfo getUserInfo(Object session, String name) throws OZRepositoryException;

	boolean checkUserPwd(Object session, String name, String password) throws OZRepositoryException;

	IOZUserInfoList getUserInfoList(Object session) throws OZRepositoryException;

	boolean isCheckAdmin(Object session, String name) throws OZRepositoryException;
}
