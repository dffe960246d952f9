package oz.framework.repositoryex;

import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * User group operations of a repository adapter. The ACCESS_ values are the request types of the
 * group message.
 */
public interface IOZRepositoryGroup {

	/**
	 * Each value is one distinct bit, from 0x1 up to 0x10000, so several can share one int without
	 * clashing.
	 */
	static final int ACCESS_CREATE_GROUP = 0x00000001;
	static final int ACCESS_MODIFY_GROUP_NAME = 0x00000002;
	static final int ACCESS_MODIFY_GROUP_DESC = 0x00000004;
	static final int ACCESS_DELETE_GROUP = 0x00000008;
	static final int ACCESS_CREATE_USER_IN_GROUP = 0x00000010;
	static final int ACCESS_TRANSFER_USER = 0x00000020;
	static final int ACCESS_GET_USERINFO_LIST_IN_GROUP = 0x00000040;
	static final int ACCESS_GET_GROUPINFO = 0x00000080;
	static final int ACCESS_GET_SUBGROUPINFO_LIST = 0x00000100;
	static final int ACCESS_GET_PARENT_GROUPINFO = 0x00000200;
	static final int ACCESS_GET_GROUPID_OF_USER = 0x00000400;
	static final int ACCESS_ADD_GROUP_ADMIN = 0x00000800;
	static final int ACCESS_REMOVE_GROUP_ADMIN = 0x00001000;
	static final int ACCESS_IS_USER_GROUP_ADMIN = 0x00002000;
	static final int ACCESS_GET_USER_ADMIN_LIST_IN_GROUP = 0x00004000;
	static final int ACCESS_TRANSFER_GROUP = 0x00008000;
	static final int ACCESS_GET_GROUPINFO_LIST = 0x00010000;

	/**
	 * A bit mask made of the ACCESS_ values above; test a single one with (getAccessTypeGroup() &
	 * ACCESS_DELETE_GROUP) != 0.
	 */
	int getAccessTypeGroup();

	/**
	 * Group IDs cross this interface as Strings, not as the ints of OZRepositoryGroup.
	 */
	String createGroup(Object session, String groupName, String parentGroupID, String desc) throws OZRepositoryException;

	String modifyGroupName(Object session, String groupID, String newName) throws OZRepositoryException;

	boolean modifyGroupDesc(Object session, String groupID, String desc) throws OZRepositoryException;

	boolean deleteGroup(Object session, String groupID) throws OZRepositoryException;

	String createUserInGroup(Object session, String userName, String password, String groupID, String desc) throws OZRepositoryException;

	boolean transferUser(Object session, String userID, String groupID) throws OZRepositoryException;

	/**
	 * parentGroupID is the group that groupID is moved under.
	 */
	boolean transferGroup(Object session, String groupID, String parentGroupID) throws OZRepositoryException;

	IOZUserInfoList getUserInfoListInGroup(Object session, String groupID) throws OZRepositoryException;

	IOZGroupInfo getGroupInfo(Object session, String groupID) throws OZRepositoryException;

	IOZGroupInfoList getSubGroupInfoList(Object session, String groupID) throws OZRepositoryException;

	IOZGroupInfo getParentGroupInfo(Object session, String groupID) throws OZRepositoryException;

	String getGroupIdOfUser(Object session, String userID) throws OZRepositoryException;

	/**
	 * User comes first, then group, here and in removeGroupAdmin and isUserGroupAdmin. Both are
	 * Strings, so swapping them still compiles.
	 */
	boolean addGroupAdmin(Object session, String userID, String groupID) throws OZRepositoryException;

	boolean removeGroupAdmin(Object session, String userID, String groupID) throws OZRepositoryException;

	boolean isUserGroupAdmin(Object session, String userID, String groupID) throws OZRepositoryException;

	IOZUserInfoList getUserAdminListInGroup(Object session, String groupID) throws OZRepositoryException;
}
