package oz.script.js.builtin.repository;

import java.io.InputStream;

import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;

/**
 * The repository that RepositoryAPI works on for a script: the server's own repository
 * (OZJSLocalRepositoryImpl) or a remote server's (OZJSRemoteRepositoryImpl).
 */
public interface OZJSRepository {
	/**
	 * Every call may throw OZJSRepositoryException, so the local and the remote repository fail to
	 * a script in the same way.
	 */
	String getAccessibleTopNode() throws OZJSRepositoryException;
	IOZCategoryInfoList getCategoryListInCategory(String catPath) throws OZJSRepositoryException;
	IOZItemInfoList getItemListInCategory(String catPath) throws OZJSRepositoryException;
	boolean hasItemInRepository(String itemPath) throws OZJSRepositoryException;
	InputStream downloadFile(String itemPath) throws OZJSRepositoryException;
	/**
	 * version picks one entry of the item's history; the one-argument form names no version.
	 */
	InputStream downloadFile(String itemPath, int version) throws OZJSRepositoryException;
	void uploadFile(InputStream content, String localFullPath, String itemPathInRepo, boolean beCheckOut, String comment) throws OZJSRepositoryException;
	void checkIn(boolean isMajor, String itemPathInRepo, InputStream fileContent, String comment) throws OZJSRepositoryException;
	InputStream checkOut(String itemPathInRepo, String localFullPath, boolean isLongTime, String comment) throws OZJSRepositoryException;
	InputStream undoCheckOut(String itemPathInRepo, boolean downLoadback) throws OZJSRepositoryException;
	String getCheckOutFolder(String itemPathInRepo) throws OZJSRepositoryException;
	String getCheckOutUserName(String itemPathInRepo) throws OZJSRepositoryException;
	void addCategory(String parentCatPath, String categoryName, String comment) throws OZJSRepositoryException;
	void deleteCategory(String categoryPathInRepo, String comment) throws OZJSRepositoryException;
	void renameCategory(String categoryPathInRepo, String newCategoryName, String comment) throws OZJSRepositoryException;
	void deleteItem(String itemPathInRepo, String comment) throws OZJSRepositoryException;
	void renameItem(String itemPathInRepo, String newItemName, String comment) throws OZJSRepositoryException;
	IOZHistoryInfoList getHistoryItemList(String itemPathInRepo) throws OZJSRepositoryException;
	/**
	 * version here is a history entry, as listed by getHistoryItemList.
	 */
	void rollbackItem(String filePath, int version, String comment) throws OZJSRepositoryException;
	void clearHistoryItem(String filePath, int version) throws OZJSRepositoryException;
	String getGroupPathOfUser(String userId) throws OZJSRepositoryException;
	IOZGroupInfoList getGroupListInGroup(String groupPath) throws OZJSRepositoryException;
	IOZUserInfoList getUserListInGroup(String groupPath) throws OZJSRepositoryException;
	void createGroup(String groupName, String parentGroup, String description) throws OZJSRepositoryException;
	void deleteGroup(String groupFullPath) throws OZJSRepositoryException;
	void updateGroupName(String groupFullPath, String newName) throws OZJSRepositoryException;
	void createUser(String userId, String groupPath, String userName, String password) throws OZJSRepositoryException;
	void updateUserName(String userId, String newName) throws OZJSRepositoryException;
	boolean checkUserPassword(String userId, String password) throws OZJSRepositoryException;
	boolean updateUserPassword(String userId, String oldPassword, String newPassword) throws OZJSRepositoryException;
	void updateUserDescription(String userId, String description) throws OZJSRepositoryException;
	void deleteUser(String userId) throws OZJSRepositoryException;
	void addGroupAdmin(String groupPath, String userId) throws OZJSRepositoryException;
	void removeGroupAdmin(String groupPath, String userId) throws OZJSRepositoryException;
	/**
	 * auth is a byte-sized permission value; the result lists the groups or users holding that
	 * permission on the item.
	 */
	IOZGroupInfoList getGroupListAuthToItem(String itemPath, byte auth) throws OZJSRepositoryException;
	IOZUserInfoList getUserListAuthToItem(String itemPath, byte auth) throws OZJSRepositoryException;
	IOZGroupInfoList getGroupListAuthToCategory(String categoryPath, byte auth) throws OZJSRepositoryException;
	IOZUserInfoList getUserListAuthToCategory(String categoryPath, byte auth) throws OZJSRepositoryException;
	byte getUserAuthToCategory(String categoryPath, String userId) throws OZJSRepositoryException;
	/**
	 * Takes a user id, unlike getGroupAuthToItem, which takes a group id.
	 */
	byte getGroupAuthToCategory(String categoryPath, String userId) throws OZJSRepositoryException;
	byte getUserAuthToItem(String itemPath, String userId) throws OZJSRepositoryException;
	byte getGroupAuthToItem(String itemPath, String groupId) throws OZJSRepositoryException;
	/**
	 * Item and category permissions are set per user by user name, or per group by group id.
	 */
	void updateItemUserAuth(String itemPathInRepo, String userName, byte newAuth) throws OZJSRepositoryException;
	void updateItemGroupAuth(String itemPathInRepo, String groupId, byte newAuth) throws OZJSRepositoryException;
	void updateCategoryUserAuth(String categoryPathInRepo, String userName, byte newAuth) throws OZJSRepositoryException;
	void updateCategoryGroupAuth(String categoryPathInRepo, String groupId, byte newAuth) throws OZJSRepositoryException;
	/**
	 * Every filter but category is passed as a string, and category is an int.
	 */
	ISearchResult[] searchItem(String catPath, int category, String searchValue, String attribute, String owner, String date, String revision) throws OZJSRepositoryException;}
