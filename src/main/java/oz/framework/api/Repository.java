/*
 * Wraps one OZFrameworkRepositoryAPI client and exposes the repository's user, group, item,
 * category, version-history and permission operations as public methods on a single facade. Each
 * constructor builds the client once, from either an index-server host and port or a service
 * string, and every later call goes through that one shared field. Nearly every method passes its
 * arguments through unchanged and returns the client's result, turning list results into typed
 * arrays. updateCategoryIdOfItem is the one method that makes two client calls. No method catches
 * anything, so every OZCPException from the client reaches the caller.
 */
package oz.framework.api;

import java.io.InputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkRepositoryAPI;
import oz.framework.repository.OZRepositoryCategory;
import oz.framework.repository.OZRepositoryGroup;
import oz.framework.repository.OZRepositoryHistory;
import oz.framework.repository.OZRepositoryItem;
import oz.framework.repository.OZRepositoryUser;
import oz.util.SortProperties;

/**
 * Holds no state besides the client, so a Repository's connection settings are fixed once
 * construction ends and no public method can change them.
 */
public class Repository {

	/**
	 * Package-private and not final. Each constructor assigns it once, and a constructor that
	 * throws hands no Repository back, so no method here sees it unset.
	 */
	OZFrameworkRepositoryAPI repositoryApi;

	/**
	 * Connects through an index server at indexServer and port and forwards securedTransfer as
	 * given; if the client constructor throws OZCPException, no Repository is created.
	 */
	public Repository(String indexServer, int port, String userName, String pass, boolean securedTransfer) throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(indexServer, port, userName, pass, securedTransfer);
	}

	/**
	 * Same as the five-argument host-and-port constructor with securedTransfer fixed to false:
	 * Repository(h, 80, u, p) behaves as Repository(h, 80, u, p, false).
	 */
	public Repository(String indexServer, int port, String userName, String pass) throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(indexServer, port, userName, pass, false);
	}

	/**
	 * Adds compressData, which goes to a six-argument client constructor; the shorter constructors
	 * call client overloads without it, so the client alone decides their compression.
	 */
	public Repository(String indexServer, int port, String userName, String pass, boolean securedTransfer, boolean compressData) throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(indexServer, port, userName, pass, securedTransfer, compressData);
	}

	/**
	 * Takes a service string in place of host and port; because the second parameter is a String
	 * rather than an int, the compiler tells this overload apart from the host-and-port ones.
	 */
	public Repository(String ftsService, String userName, String pass, boolean securedTransfer) throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(ftsService, userName, pass, securedTransfer);
	}

	/**
	 * Shorthand for the four-argument service-string constructor with securedTransfer set to
	 * false.
	 */
	public Repository(String ftsServiceXML, String userName, String pass) throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(ftsServiceXML, userName, pass, false);
	}

	/**
	 * Service-string counterpart of the six-argument host-and-port constructor, forwarding both
	 * flags.
	 */
	public Repository(String ftsServiceXML, String userName, String pass, boolean securedTransfer, boolean compressData) throws OZCPException {
		repositoryApi = new OZFrameworkRepositoryAPI(ftsServiceXML, userName, pass, securedTransfer, compressData);
	}

	/**
	 * Sends the given SortProperties to the client; getRepositoryConfig returns whatever the
	 * client reads back.
	 */
	public void setRepositoryConfig(SortProperties sproper) throws OZCPException {
		repositoryApi.setRepositoryConfig(sproper);
	}

	public SortProperties getRepositoryConfig() throws OZCPException {
		return repositoryApi.getRepositoryConfig();
	}

	/**
	 * Returns the id the client reports for the new user, the id that deleteUser, updateUserPwd
	 * and the other user methods take.
	 */
	public int createUser(String userName, String password, int groupId, String realName) throws OZCPException {
		return repositoryApi.createUser(userName, password, groupId, realName);
	}

	public void deleteUser(int userId) throws OZCPException {
		repositoryApi.deleteUser(userId);
	}

	public void updateUserName(int userId, String newUserName) throws OZCPException {
		repositoryApi.updateUserName(userId, newUserName);
	}

	public String getUserNameByID(int userId) throws OZCPException {
		return repositoryApi.getUserNameByID(userId);
	}

	/**
	 * Login is enabled and disabled by user name, while logout and the login check use the numeric
	 * id; getUserIdbyName converts a name to that id.
	 */
	public void disableUserLogin(String userName) throws OZCPException {
		repositoryApi.disableUserLogin(userName);
	}

	/**
	 * enable is an int passed through unchanged; this class does not check its range.
	 */
	public void updateLoginDefault(int enable) throws OZCPException {
		repositoryApi.updateLoginDefault(enable);
	}

	public void enableUserLogin(String userName) throws OZCPException {
		repositoryApi.enableUserLogin(userName);
	}

	public void userLogout(int userId) throws OZCPException {
		repositoryApi.userLogout(userId);
	}

	public boolean isUserLogin(int userId) throws OZCPException {
		return repositoryApi.isUserLogin(userId);
	}

	/**
	 * Returns the boolean the client reports; an OZCPException thrown by the client propagates
	 * instead.
	 */
	public boolean loginToServer() throws OZCPException {
		return repositoryApi.loginToServer();
	}

	public boolean checkUserPwd(int userId, String password) throws OZCPException {
		return repositoryApi.checkUserPwd(userId, password);
	}

	public void updateUserPwd(int userId, String newPwd) throws OZCPException {
		repositoryApi.updateUserPwd(userId, newPwd);
	}

	public void updateUserDescription(int userId, String description) throws OZCPException {
		repositoryApi.updateUserDescription(userId, description);
	}

	public String getUserDescription(int userId) throws OZCPException {
		return repositoryApi.getUserDescription(userId);
	}

	public int getGroupIdOfUser(int userId) throws OZCPException {
		return repositoryApi.getGroupIdOfUser(userId);
	}

	public int getUserIdbyName(String userName) throws OZCPException {
		return repositoryApi.getUserIdbyName(userName);
	}

	public void updateGroupIdOfUser(int userId, int newGroupId) throws OZCPException {
		repositoryApi.updateGroupIdOfUser(userId, newGroupId);
	}

	/**
	 * The list-returning methods here all take the client list's getUserArray() and cast
	 * the result to the typed array.
	 */
	public OZRepositoryUser[] getUserList() throws OZCPException {
		return repositoryApi.getUserList().getUserArray();
	}

	public OZRepositoryUser[] getUserListInGroup(int groupId) throws OZCPException {
		return repositoryApi.getUserListInGroup(groupId).getUserArray();
	}

	public OZRepositoryUser[] getUserListAuthToItem(int itemId, byte authType) throws OZCPException {
		return repositoryApi.getUserListAuthToItem(itemId, authType).getUserArray();
	}

	public OZRepositoryUser[] getUserListAuthToCategory(int categoryId, byte authType) throws OZCPException {
		return repositoryApi.getUserListAuthToCategory(categoryId, authType).getUserArray();
	}

	/**
	 * upperGroupId names the parent group; the returned id can be passed to getGroupInfo or used
	 * as groupId in createUser.
	 */
	public int createGroup(String groupName, int upperGroupId) throws OZCPException {
		return repositoryApi.createGroup(groupName, upperGroupId);
	}

	public void deleteGroup(int groupId) throws OZCPException {
		repositoryApi.deleteGroup(groupId);
	}

	public void updateUpperGroupId(int groupId, int newUpperGroupId) throws OZCPException {
		repositoryApi.updateUpperGroupId(groupId, newUpperGroupId);
	}

	public void updateGroupName(int groupId, String groupName) throws OZCPException {
		repositoryApi.updateGroupName(groupId, groupName);
	}

	/**
	 * Takes the group id first, then the user id, the same order isUserGroupAdmin uses.
	 */
	public void updateUserGroupAdmin(int adminForGroupId, int userId) throws OZCPException {
		repositoryApi.updateUserGroupAdmin(adminForGroupId, userId);
	}

	public boolean isUserGroupAdmin(int groupId, int userId) throws OZCPException {
		return repositoryApi.isUserGroupAdmin(groupId, userId);
	}

	/**
	 * Group lists are converted with toArray() rather than getUserArray().
	 */
	public OZRepositoryGroup[] getGroupListInGroup(int groupId) throws OZCPException {
		return repositoryApi.getGroupListInGroup(groupId).toArray();
	}

	public OZRepositoryGroup[] getSubGroupList(int upperGroupId) throws OZCPException {
		return repositoryApi.getGroupListInGroup(upperGroupId).toArray();
	}
	
	public OZRepositoryGroup getGroupInfo(int groupId) throws OZCPException {
		return repositoryApi.getGroupInfo(groupId);
	}

	public OZRepositoryGroup[] getGroupListAuthToItem(int itemId, byte authType) throws OZCPException {
		return repositoryApi.getGroupListAuthToItem(itemId, authType).toArray();
	}

	public OZRepositoryGroup[] getGroupListAuthToCategory(int categoryId, byte authType) throws OZCPException {
		return repositoryApi.getGroupListAuthToCategory(categoryId, authType).toArray();
	}

	/**
	 * itemType may be an int code here or a String in the next overload; each goes to the matching
	 * client overload unchanged, and the returned int is the new item's id.
	 */
	public int createItem(String itemName, int categoryId, String description, int itemType, InputStream content) throws OZCPException {
		return repositoryApi.createItem(itemName, categoryId, description, itemType, content);
	}

	public int createItem(String itemName, int categoryId, String description, String itemTypeStr, InputStream content) throws OZCPException {
		return repositoryApi.createItem(itemName, categoryId, description, itemTypeStr, content);
	}

	/**
	 * Looks up an existing item by name, category and type instead of creating one; the
	 * String-type overload below does the same with a type name.
	 */
	public int getItemId(String itemName, int categoryId, int itemType) throws OZCPException {
		return repositoryApi.getItemId(itemName, categoryId, itemType);
	}

	public int getItemId(String itemName, int categoryId, String itemTypeStr) throws OZCPException {
		return repositoryApi.getItemId(itemName, categoryId, itemTypeStr);
	}

	public void deleteItem(int itemId) throws OZCPException {
		repositoryApi.deleteItem(itemId);
	}

	/**
	 * version selects the revision to read; the stream comes straight from the client and this
	 * class never closes it, so the caller must.
	 */
	public InputStream getItem(int itemId, int version) throws OZCPException {
		return repositoryApi.getItem(itemId, version);
	}

	public void updateItemName(int itemId, String newName) throws OZCPException {
		repositoryApi.updateItemName(itemId, newName);
	}

	public String getItemPath(int itemId) throws OZCPException {
		return repositoryApi.getItemPath(itemId);
	}

	/**
	 * Fetches content by name, category and type string without first resolving an item id; the
	 * next overload also forwards keepOrigName.
	 */
	public InputStream getDirectItem(String itemName, int categoryId, String itemTypeStr) throws OZCPException {
		return repositoryApi.getDirectItem(itemName, categoryId, itemTypeStr);
	}

	public InputStream getDirectItem(String itemName, int categoryId, String itemTypeStr, boolean keepOrigName) throws OZCPException {
		return repositoryApi.getDirectItem(itemName, categoryId, itemTypeStr, keepOrigName);
	}

	/**
	 * Replaces an existing item's content by id; updateDirectItem does the same by type, category
	 * and name, in that order, unlike getDirectItem.
	 */
	public void updateItem(int itemId, InputStream content) throws OZCPException {
		repositoryApi.updateItem(itemId, content);
	}

	public boolean upLoadZipItem(String itemName, InputStream content) throws OZCPException {
		return repositoryApi.upLoadZipItem(itemName, content);
	}

	public void updateDirectItem(String itemTypeStr, int categoryId, String itemName, InputStream content) throws OZCPException {
		repositoryApi.updateDirectItem(itemTypeStr, categoryId, itemName, content);
	}

	public boolean hasItemInRepository(String itemName, int categoryId, String itemTypeStr) throws OZCPException {
		return repositoryApi.hasItemInRepository(itemName, categoryId, itemTypeStr);
	}

	/**
	 * index is a string attached to the item; getItemIndexList lists such strings and
	 * findItemByItemIndex searches by them.
	 */
	public void createItemIndex(int itemId, String index) throws OZCPException {
		repositoryApi.createItemIndex(itemId, index);
	}

	public void deleteItemIndex(int itemId, String index) throws OZCPException {
		repositoryApi.deleteItemIndex(itemId, index);
	}

	public String[] getItemIndexList(int itemId) throws OZCPException {
		return repositoryApi.getItemIndexList(itemId);
	}

	public int getCategoryIdOfItem(int itemId) throws OZCPException {
		return repositoryApi.getCategoryIdOfItem(itemId);
	}

	public int getGroupIdOfItem(int itemId) throws OZCPException {
		return repositoryApi.getGroupIdOfItem(itemId);
	}

	/**
	 * Takes the new category before the item id, unlike updateGroupIdOfItem. The client also needs
	 * the old category, so it is read first: moving item 42 from category 7 to 9 calls
	 * getCategoryIdOfItem(42), gets 7, then calls the client with (7, 9, 42).
	 */
	public void updateCategoryIdOfItem(int newCategoryId, int itemId) throws OZCPException {
		int oldCategoryId=getCategoryIdOfItem(itemId);
		// The lookup and the update are separate client calls; if the lookup throws, the update is
		// never attempted.
		repositoryApi.updateCategoryIdOfItem(oldCategoryId, newCategoryId, itemId);
	}

	public void updateGroupIdOfItem(int itemId, int newGroupId) throws OZCPException {
		repositoryApi.updateGroupIdOfItem(itemId, newGroupId);
	}

	
	public OZRepositoryItem[] getItemList() throws OZCPException {
		return repositoryApi.getItemList().toArray();
	}
	
	public OZRepositoryItem getItemInfo(int itemId ) throws OZCPException {
		return repositoryApi.getItemInfo(itemId);
	}
	 
	/**
	 * The category may be named by id or by name; the three-argument forms add a user id and auth
	 * type, and the AuthGroup forms below take a group id in its place.
	 */
	public OZRepositoryItem[] getItemListInCategory(int categoryId) throws OZCPException {
		return repositoryApi.getItemListInCategory(categoryId).toArray();
	}

	public OZRepositoryItem[] getItemListInCategory(String categoryName) throws OZCPException {
		return repositoryApi.getItemListInCategory(categoryName).toArray();
	}

	public OZRepositoryItem[] getItemListInCategory(int categoryId, int userId, byte authType) throws OZCPException {
		return repositoryApi.getItemListInCategory(categoryId, userId, authType).toArray();
	}

	public OZRepositoryItem[] getItemListInCategory(String categoryName, int userId, byte authType) throws OZCPException {
		return repositoryApi.getItemListInCategory(categoryName, userId, authType).toArray();
	}

	public OZRepositoryItem[] getItemListInCategoryAuthGroup(int categoryId, int groupId, byte authType) throws OZCPException {
		return repositoryApi.getItemListInCategoryAuthGroup(categoryId, groupId, authType).toArray();
	}

	public OZRepositoryItem[] getItemListInCategoryAuthGroup(String categoryName, int groupId, byte authType) throws OZCPException {
		return repositoryApi.getItemListInCategoryAuthGroup(categoryName, groupId, authType).toArray();
	}
	
	public OZRepositoryItem[] getItemListAuthToUser(int userId, byte authType) throws OZCPException {
		return repositoryApi.getItemListAuthToUser(userId, authType).toArray();
	}
	
	public OZRepositoryItem[] getItemListAuthToGroup(int groupId, byte authType) throws OZCPException {
		return repositoryApi.getItemListAuthToGroup(groupId, authType).toArray();
	}

	/**
	 * Both arrays are forwarded as given; this method does not compare their lengths.
	 */
	public OZRepositoryItem[] findItemByItemIndex(String[] itemName, int[] itemTypeIds) throws OZCPException {
		return repositoryApi.findItemByItemIndex(itemName, itemTypeIds).toArray();
	}

	/**
	 * upperCategoryId names the parent; the one-argument overload omits it and leaves the parent
	 * to the client.
	 */
	public int createCategory(String name, int upperCategoryId) throws OZCPException {
		return repositoryApi.createCategory(name, upperCategoryId);
	}
	
	public int createCategory(String name) throws OZCPException {
		return repositoryApi.createCategory(name);
	}

	public void deleteCategory(int categoryId) throws OZCPException {
		repositoryApi.deleteCategory(categoryId);
	}

	public int getCategoryID(String categoryName) throws OZCPException {
		return repositoryApi.getCategoryID(categoryName);
	}

	public void updateUpperCategoryId(int categoryId, int newUpperCategoryId) throws OZCPException {
		repositoryApi.updateUpperCategoryId(categoryId, newUpperCategoryId);
	}

	public void updateCategoryName(int categoryId, String categoryName) throws OZCPException {
		repositoryApi.updateCategoryName(categoryId, categoryName);
	}

	/**
	 * Returns the client's count without fetching the item array that getItemListInCategory
	 * builds.
	 */
	public int getItemCountInCategory(int categoryId) throws OZCPException {
		return repositoryApi.getItemCountInCategory(categoryId);
	}

	/**
	 * The overloads below narrow the same lookup by a user id or group id plus an auth type byte.
	 */
	public OZRepositoryCategory[] getCategoryListInCategory(int categoryId) throws OZCPException {
		return repositoryApi.getCategoryListInCategory(categoryId).toArray();
	}

	public OZRepositoryCategory[] getCategoryListInCategory(int categoryId, int userId, byte authType) throws OZCPException {
		return repositoryApi.getCategoryListInCategory(categoryId, userId, authType).toArray();
	}

	public OZRepositoryCategory[] getCategoryListInCategoryAuthGroup(int categoryId, int groupId, byte authType) throws OZCPException {
		return repositoryApi.getCategoryListInCategoryAuthGroup(categoryId, groupId,authType).toArray();
	}
	
	public OZRepositoryCategory getCategoryInfo(int categoryId) throws OZCPException {
		return repositoryApi.getCategoryInfo(categoryId);
	}
	
	public OZRepositoryCategory[] getCategoryListAuthToUser(int upperCategoryId, int userId, byte authType) throws OZCPException {
		return repositoryApi.getCategoryListAuthToUser(upperCategoryId, userId, authType).toArray();
	}

	public OZRepositoryCategory[] getCategoryListAuthToGroup(int upperCategoryId, int groupId, byte authType) throws OZCPException {
		return repositoryApi.getCategoryListAuthToGroup(upperCategoryId, groupId, authType).toArray();
	}

	/**
	 * The itemId and userId given here are the same pair that isCheckOutUser, checkInItem and
	 * undoCheckOutItem take; publicKey is forwarded unchanged.
	 */
	public void checkOutItem(int itemId, int userId, String publicKey) throws OZCPException {
		repositoryApi.checkOutItem(itemId, userId, publicKey);
	}

	public void undoCheckOutItem(int itemId, int userId) throws OZCPException {
		repositoryApi.undoCheckOutItem(itemId, userId);
	}

	/**
	 * overwrite comes first in the argument list and is passed on with the item id, user id and
	 * new content.
	 */
	public void checkInItem(boolean overwrite, int itemId, int userId, InputStream content) throws OZCPException {
		repositoryApi.checkInItem(overwrite,itemId, userId,content);
	}

	/**
	 * version is forwarded as given; this class does not check it against getHistoryItemList.
	 */
	public void rollBackItem(int itemId, int version) throws OZCPException {
		repositoryApi.rollBackItem(itemId, version);
	}

	public InputStream getSpecifiedVersionItem(int itemId, int version) throws OZCPException {
		return repositoryApi.getSpecifiedVersionItem(itemId, version);
	}

	public OZRepositoryHistory[] getHistoryItemList(int itemId) throws OZCPException {
		return repositoryApi.getHistoryItemList(itemId).toArray();
	}

	/**
	 * historyDays is passed through unvalidated.
	 */
	public void clearHistoryItem(int itemId, int historyDays) throws OZCPException {
		repositoryApi.clearHistoryItem(itemId, historyDays);
	}

	public boolean isCheckOutUser(int itemId, int userId) throws OZCPException {
		return repositoryApi.isCheckOutUser(itemId, userId);
	}
	
	/**
	 * Returns the permission as a byte, the same type as the authType filters elsewhere; this
	 * class does not interpret it.
	 */
	public byte getUserAuthToCategory(int userId, int categoryId) throws OZCPException{
		return repositoryApi.getUserAuthToCategory(userId, categoryId);
	}
	
	public OZRepositoryGroup[] getGroupListUnderAdminUser(int userId) throws OZCPException {
		return repositoryApi.getGroupListUnderAdminUser(userId).toArray(); 
	}
	
	public void updateItemDescription(int itemId, String description) throws OZCPException{
		repositoryApi.updateItemDescription(itemId, description);
	}
	
	/**
	 * categoryId is the destination; copyItem returns nothing, so the copy's id is not reported
	 * here.
	 */
	public void copyItem(int itemId, int categoryId)throws OZCPException{
		repositoryApi.copyItem(itemId, categoryId);
	}
	
	/**
	 * Takes no arguments, so the result depends only on the client this Repository was built with.
	 */
	public OZRepositoryCategory[] getAccessibleTopNode() throws OZCPException{
		return repositoryApi.getAccessibleTopNode().toArray();
	}
	
	/**
	 * Sets a user's permission byte on an item; getUserAuthToItem reads it back but takes the user
	 * id first, then the item id.
	 */
	public void updateItemUserAuth(int itemId, int userId, byte authType) throws OZCPException{
		repositoryApi.updateItemUserAuth(itemId, userId, authType);
	}
	
	/**
	 * Group counterpart of updateItemUserAuth; getGroupAuthToItem likewise takes the group id
	 * first.
	 */
	public void updateItemGroupAuth(int itemId, int groupId, byte authType) throws OZCPException{
		repositoryApi.updateItemGroupAuth(itemId, groupId, authType);
	}
	
	public byte getUserAuthToItem(int userId, int itemId) throws OZCPException{
		return repositoryApi.getUserAuthToItem(userId, itemId);
	}
	
	public byte getGroupAuthToItem(int groupId, int itemId) throws OZCPException{
		return repositoryApi.getGroupAuthToItem(groupId, itemId);
	}
	

}
