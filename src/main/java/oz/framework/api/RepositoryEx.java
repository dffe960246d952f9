/*
 * Exposes repository operations on items, categories, users, groups, authorities, history and file
 * encryption through one object that forwards calls to a single OZFrameworkRepositoryExAPI built
 * in the constructor. Most public methods pass their arguments straight through, return the
 * delegate's result unchanged and let OZCPException propagate. Category deletion is the exception:
 * before asking the delegate to delete the given categories, it walks each category tree on the
 * client, listing items and subcategories through this class's own query methods and deleting
 * every item it finds. Batch arguments such as paths, flags, return codes and messages travel
 * together as parallel arrays indexed by the same position.
 */
package oz.framework.api;

import java.io.InputStream;
import java.util.Vector;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkRepositoryExAPI;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.util.SortProperties;
import oz.util.archive.PathNormalizer;

public class RepositoryEx {

	/**
	 * The only state this class holds; each constructor assigns it once and every public method
	 * forwards to it. It is package-visible and not final, so code in the same package could
	 * replace it.
	 */
	OZFrameworkRepositoryExAPI repositoryApi = null;

	/**
	 * Connects by host name and port number; if the delegate constructor throws OZCPException, it
	 * propagates and no instance is created.
	 */
	public RepositoryEx(String hostName, int portNo, String userDn, String userPwd) throws OZCPException {
		this.repositoryApi = new OZFrameworkRepositoryExAPI(hostName, portNo, userDn, userPwd);
	}

	/**
	 * Same as the host and port form but passes connectFlag through to the delegate unchanged;
	 * this class does not interpret it.
	 */
	public RepositoryEx(String hostName, int portNo, String userDn, String userPwd, boolean connectFlag) throws OZCPException {
		this.repositoryApi = new OZFrameworkRepositoryExAPI(hostName, portNo, userDn, userPwd, connectFlag);
	}

	/**
	 * Passes a properties file name to the delegate in place of host and port; a failure surfaces
	 * as OZCPException from this constructor.
	 */
	public RepositoryEx(String propFileName, String userDn, String userPwd) throws OZCPException {
		this.repositoryApi = new OZFrameworkRepositoryExAPI(propFileName, userDn, userPwd);
	}

	public RepositoryEx(String propFileName, String userDn, String userPwd, boolean connectFlag) throws OZCPException {
		this.repositoryApi = new OZFrameworkRepositoryExAPI(propFileName, userDn, userPwd, connectFlag);
	}

	/**
	 * Forwards the whole SortProperties object; nothing is copied or validated here.
	 */
	public void setRepositoryConfig(SortProperties systemCfgProps) throws OZCPException {
		repositoryApi.setRepositoryConfig(systemCfgProps);
	}

	public SortProperties getRepositoryConfig() throws OZCPException {
		return repositoryApi.getRepositoryConfig();
	}

	/**
	 * Forwards to the delegate's repositoryReload, so the public name differs from the delegate's.
	 */
	public void reloadRepository() throws OZCPException {
		repositoryApi.repositoryReload();
	}

	/**
	 * Entry i of each array describes the same item, and the caller-allocated returnCodes and
	 * returnMessages are handed to the delegate untouched for per-item results.
	 */
	public String[] createItem(String itemPaths[], String categoryPaths[], String itemComments[], boolean checkInFlags[], InputStream items[], String userComment, int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.createItem(itemPaths, categoryPaths, itemComments, checkInFlags, items, userComment, returnCodes, returnMessages);
	}

	public String modifyItemName(String itemPath, String modifyItemName, String userComment) throws OZCPException {
		return repositoryApi.modifyItemName(itemPath, modifyItemName, userComment);
	}

	/**
	 * deleteItemsInCategory also routes through this public method, so any change here also
	 * changes how category deletion removes contained items.
	 */
	public boolean[] deleteItem(String itemPaths[], boolean isPermanentEnables[], String userComment, int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.deleteItem(itemPaths, isPermanentEnables, userComment, returnCodes, returnMessages);
	}

	public boolean[] unDeleteItem(String itemPaths[], String userComment, int returnCodes[], String returnMessage[]) throws OZCPException {
		return repositoryApi.unDeleteItem(itemPaths, userComment, returnCodes, returnMessage);
	}

	public boolean modifyItemDesc(String itemPath, String itemDesc) throws OZCPException {
		return repositoryApi.modifyItemDesc(itemPath, itemDesc);
	}

	public IOZItemInfo getItemInfo(String itemPath) throws OZCPException {
		return repositoryApi.getItemInfo(itemPath);
	}

	public boolean hasTheItem(String itemPath) throws OZCPException {
		return repositoryApi.hasTheItem(itemPath);
	}

	public InputStream[] getItemsUnCondition(String itemPaths[], boolean isLockEnables[], boolean isCheckOutEnables[], String userComments[], int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.getItemsUnCondition(itemPaths, isLockEnables, isCheckOutEnables, returnCodes, returnMessages);
	}

	public InputStream[] getItems(String itemPaths[], long itemDatetimes[], boolean isOnlyReadEnables[], boolean isCheckOutEnables[], String userComments[], int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.getItems(itemPaths, itemDatetimes, isOnlyReadEnables, isCheckOutEnables, returnCodes, returnMessages);
	}

	public InputStream[] checkOutItem(String itemPaths[], String userComments[], long itemDatetimes[], boolean isLockEnables[], int returnCodes[], String returnMessages[]) throws OZCPException {
		// Shorter overload that passes null as verSavePaths to the delegate's seven-array call,
		// for callers that need no version save paths.
		return repositoryApi.checkOutItem(itemPaths, userComments, itemDatetimes, isLockEnables, null, returnCodes, returnMessages);
	}

	public InputStream[] checkOutItem(String itemPaths[], String userComments[], long itemDatetimes[], boolean isLockEnables[], String verSavePaths[], int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.checkOutItem(itemPaths, userComments, itemDatetimes, isLockEnables, verSavePaths, returnCodes, returnMessages);
	}

	public boolean[] checkInItem(String itemPaths[], boolean isVersionControls[], InputStream items[], String userComment, boolean isTransEnable[], int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.checkInItem(itemPaths, isVersionControls, items, userComment, isTransEnable, returnCodes, returnMessages);
	}

	public InputStream[] undoCheckOutItem(String itemPaths[], boolean isLockEnables[], boolean isCheckOutEnables[], int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.undoCheckOutItem(itemPaths, isLockEnables, isCheckOutEnables, returnCodes, returnMessages);
	}

	public boolean[] isCheckOutUser(String itemPaths[]) throws OZCPException {
		return repositoryApi.isCheckOutUser(itemPaths);
	}

	/**
	 * version is an int here, while getHistoryItemByDatetime takes a long in the same position.
	 */
	public boolean rollBackItem(String itemPath, int version, String userComment) throws OZCPException {
		return repositoryApi.rollBackItem(itemPath, version, userComment);
	}

	public InputStream getItemByVersion(String itemPath, int version, boolean isTransEnable) throws OZCPException {
		return repositoryApi.getItemByVersion(itemPath, version, isTransEnable);
	}

	public IOZHistoryInfoList getHistoryItemList(String itemPath) throws OZCPException {
		return repositoryApi.getHistoryItemList(itemPath);
	}

	public IOZHistoryInfoList getDeleteHistoryItemInfo(String itemPath) throws OZCPException {
		return repositoryApi.getDeleteHistoryItemInfo(itemPath);
	}

	public boolean removeHistoryItem(String itemPath, int version) throws OZCPException {
		return repositoryApi.removeHistoryItem(itemPath, version);
	}

	public String[] createCategory(String categoryPaths[], String userDns[], String userComment, int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.createCategory(categoryPaths, userDns, userComment, returnCodes, returnMessages);
	}

	public String modifyCategoryName(String categoryPath, String modifyCategoryName, String userComment) throws OZCPException {
		return repositoryApi.modifyCategoryName(categoryPath, modifyCategoryName, userComment);
	}

	/**
	 * Cascades on the client before the server call: for each path in order it deletes the
	 * category's direct items, then recurses through subcategories deleting their items, and only
	 * after the loop forwards the whole array to the delegate with the caller's flags. Contained
	 * items are always deleted with the permanent flag set, whatever isPermanentEnables says. A
	 * null categoryPaths throws NullPointerException at the length check; an empty array skips the
	 * cascade and still calls the delegate.
	 */
	public boolean[] deleteCategory(String categoryPaths[], boolean isPermanentEnables[], String userComment, int returnCodes[], String returnMessages[]) throws OZCPException {
		for (int i = 0; i < categoryPaths.length; i++) {
			{
				// The extra block only limits the scope of items; it lists the top-level
				// category's items so they can be deleted before any subcategory is visited.
				IOZItemInfo[] items = getItemListInCategory(categoryPaths[i]).getItemInfos();
				deleteItemsInCategory(items, categoryPaths[i]);
			}
			// Runs after the top-level items are gone; an OZCPException from any listing or delete
			// aborts the remaining paths, and the final delegate call is never reached.
			deleteSubCategories(categoryPaths[i]);
		}
		// Receives the caller's original arrays unchanged, so isPermanentEnables, userComment and
		// the output arrays apply to the categories only.
		return repositoryApi.deleteCategory(categoryPaths, isPermanentEnables, userComment, returnCodes, returnMessages);
	}

	/**
	 * Depth-first walk that deletes the items under every subcategory of path without deleting the
	 * subcategories themselves. It asks for direct children only by passing false, then clears
	 * each child's items before descending into that child.
	 */
	private void deleteSubCategories(String path) throws OZCPException {
		IOZCategoryInfo[] subCategories = getCategoryListInCategory(path, false).getCategoryInfos();

		// the first entry of the list is skipped
		for (int j = 1; j < subCategories.length; j++) {
			// Joins parent and child name with a slash and normalizes the result; for example
			// parent /a with child name b gives normalize of /a/b, and that same string is used
			// for both the item listing and the recursion.
			String subPath = PathNormalizer.normalize(path + "/" + subCategories[j].getCategoryName());
			{
				IOZItemInfo[] items = getItemListInCategory(subPath).getItemInfos();
				deleteItemsInCategory(items, subPath);
			}

			// Recurses only when the normalized child path differs from the parent ignoring case;
			// if the two matched, the call would list the same category again and never terminate.
			if (!path.equalsIgnoreCase(subPath)) {
				deleteSubCategories(subPath);
			}
		}
	}

	/**
	 * Turns item infos into full paths under categoryPath and deletes them in one batch call. The
	 * result arrays are sized to the item count and kept local, and the boolean results are not
	 * examined, so a failed individual delete is not reported and does not stop the walk; only an
	 * OZCPException does. An empty items array still makes one deleteItem call with zero-length
	 * arrays.
	 */
	private void deleteItemsInCategory(IOZItemInfo[] items, String categoryPath) throws OZCPException {
		int[] returnCodes = new int[items.length];
		String[] returnMessages = new String[items.length];

		boolean[] isPermanentEnables = new boolean[items.length];
		String[] itemPaths = new String[items.length];

		for (int j = 0; j < items.length; j++) {
			// Built like subcategory paths: category path, slash, item name, then normalized; for
			// example /a/b with item r1 gives normalize of /a/b/r1.
			String normalisedItemPath = PathNormalizer.normalize(categoryPath + "/" + items[j].getItemName());
			itemPaths[j] = normalisedItemPath;
			// Every contained item is flagged for permanent deletion; the caller's per-category
			// choice in deleteCategory does not reach the items.
			isPermanentEnables[j] = true;
		}
		// Uses the fixed user comment "comment" for every cascaded delete; the comment passed to
		// deleteCategory is not used here.
		deleteItem(itemPaths, isPermanentEnables, "comment", returnCodes, returnMessages);
	}

	public boolean[] unDeleteCategory(String categoryPaths[], String userComment, int returnCodes[], String returnMessages[]) throws OZCPException {
		return repositoryApi.unDeleteCategory(categoryPaths, userComment, returnCodes, returnMessages);
	}

	public int getItemCountInCategory(String categoryPath) throws OZCPException {
		return repositoryApi.getItemCountInCategory(categoryPath);
	}

	/**
	 * The category cascade joins each returned item name onto categoryPath, so the names this
	 * returns are treated there as relative to that path.
	 */
	public IOZItemInfoList getItemListInCategory(String categoryPath) throws OZCPException {
		return repositoryApi.getItemListInCategory(categoryPath);
	}

	/**
	 * The cascade calls this with false and skips index 0 of the result, so whatever the delegate
	 * places first is never walked or emptied.
	 */
	public IOZCategoryInfoList getCategoryListInCategory(String categoryPath, boolean isGetSubCategoryEnables) throws OZCPException {
		return repositoryApi.getCategoryListInCategory(categoryPath, isGetSubCategoryEnables);
	}

	public String getCategoryIdOfItem(String itemPath) throws OZCPException {
		return repositoryApi.getCategoryIdOfItem(itemPath);
	}

	public IOZCategoryInfo getCategoryInfo(String categoryPath) throws OZCPException {
		return repositoryApi.getCategoryInfo(categoryPath);
	}

	public IOZItemInfoList getDeletedItemListInCategory(String categoryPath) throws OZCPException {
		return repositoryApi.getDeletedItemListInCategory(categoryPath);
	}

	/**
	 * All search parameters are forwarded as given; this class builds no query and applies no sort
	 * itself.
	 */
	public ISearchResult[] getSearchItemListInCategory(String categoryPath, String key, String compareKey, String value, int searchMethod, String conditionType, String sortCondition) throws OZCPException {
		return repositoryApi.getSearchItemListInCategory(categoryPath, key, compareKey, value, searchMethod, conditionType, sortCondition);
	}

	public boolean transferCategory(String srcCategoryPath, String destParentCategory) throws OZCPException {
		return repositoryApi.transferCategory(srcCategoryPath, destParentCategory);
	}

	public boolean transferItem(String srcItemPaths[], String destParentCategory) throws OZCPException {
		return repositoryApi.transferItem(srcItemPaths, destParentCategory);
	}

	public String createUser(String userDn, String userName, String userPwd) throws OZCPException {
		return repositoryApi.createUser(userDn, userName, userPwd);
	}

	public String modifyUserName(String userDn, String userName) throws OZCPException {
		return repositoryApi.modifyUserName(userDn, userName);
	}

	/**
	 * Old and new passwords are both forwarded as given; no comparison or check happens here.
	 */
	public boolean modifyUserPwd(String userDn, String oldUserPwd, String newUserPwd) throws OZCPException {
		return repositoryApi.modifyUserPwd(userDn, oldUserPwd, newUserPwd);
	}

	public boolean modifyUserDesc(String userDn, String userDesc) throws OZCPException {
		return repositoryApi.modifyUserDesc(userDn, userDesc);
	}

	public boolean deleteUser(String userDn) throws OZCPException {
		return repositoryApi.deleteUser(userDn);
	}

	public IOZUserInfo getUserInfo(String userDn) throws OZCPException {
		return repositoryApi.getUserInfo(userDn);
	}

	public boolean checkUserPwd(String userDn, String userPwd) throws OZCPException {
		return repositoryApi.checkUserPwd(userDn, userPwd);
	}

	public IOZUserInfoList getUserInfoList() throws OZCPException {
		return repositoryApi.getUserInfoList();
	}

	public boolean isCheckAdmin(String userDn) throws OZCPException {
		return repositoryApi.isCheckAdmin(userDn);
	}

	public void disableUserLogin(String userDn) throws OZCPException {
		repositoryApi.disableUserLogin(userDn);
	}

	public void enableUserLogin(String userDn) throws OZCPException {
		repositoryApi.enableUserLogin(userDn);
	}

	public boolean isLoginEnabled(String userDn) throws OZCPException {
		return repositoryApi.isLoginEnabled(userDn);
	}

	public String createGroup(String groupPath, String groupName, String groupDesc) throws OZCPException {
		return repositoryApi.createGroup(groupPath, groupName, groupDesc);
	}

	public String modifyGroupName(String gid, String groupName) throws OZCPException {
		return repositoryApi.modifyGroupName(gid, groupName);
	}

	public boolean modifyGroupDesc(String gid, String groupDesc) throws OZCPException {
		return repositoryApi.modifyGroupDesc(gid, groupDesc);
	}

	public boolean deleteGroup(String gid) throws OZCPException {
		return repositoryApi.deleteGroup(gid);
	}

	public String createUserInGroup(String groupPath, String userDn, String userName, String userPwd) throws OZCPException {
		return repositoryApi.createUserInGroup(groupPath, userDn, userName, userPwd);
	}

	public boolean transferUser(String srcUserDn, String destGroupPath) throws OZCPException {
		return repositoryApi.transferUser(srcUserDn, destGroupPath);
	}

	public boolean transferGroup(String srcGroupPath, String destGroupPath) throws OZCPException {
		return repositoryApi.transferGroup(srcGroupPath, destGroupPath);
	}

	public IOZUserInfoList getUserInfoListInGroup(String groupPath) throws OZCPException {
		return repositoryApi.getUserInfoListInGroup(groupPath);
	}

	public IOZGroupInfo getGroupInfo(String groupPath) throws OZCPException {
		return repositoryApi.getGroupInfo(groupPath);
	}

	public IOZGroupInfoList getSubGroupInfoList(String groupPath) throws OZCPException {
		return repositoryApi.getSubGroupInfoList(groupPath);
	}

	public IOZGroupInfo getParentGroupInfo(String groupPath) throws OZCPException {
		return repositoryApi.getParentGroupInfo(groupPath);
	}

	public String getGroupIdOfUser(String userDn) throws OZCPException {
		return repositoryApi.getGroupIdOfUser(userDn);
	}

	public boolean addGroupAdmin(String groupPath, String userDn) throws OZCPException {
		return repositoryApi.addGroupAdmin(groupPath, userDn);
	}

	public boolean removeGroupAdmin(String groupPath, String userDn) throws OZCPException {
		return repositoryApi.removeGroupAdmin(groupPath, userDn);
	}

	public boolean isUserGroupAdmin(String groupPath, String userDn) throws OZCPException {
		return repositoryApi.isUserGroupAdmin(groupPath, userDn);
	}

	public IOZUserInfoList getUserAdminListInGroup(String groupPath) throws OZCPException {
		return repositoryApi.getUserAdminListInGroup(groupPath);
	}

	/**
	 * The returned stream comes straight from the delegate; this class neither reads nor closes
	 * it.
	 */
	public InputStream distributeRepository(String categoryPath, boolean isEncrypt) throws OZCPException {
		return repositoryApi.distributeRepository(categoryPath, isEncrypt);
	}

	/**
	 * The input stream is forwarded as is and is not closed by this method.
	 */
	public boolean uploadZipItem(String categoryPath, InputStream istream) throws OZCPException {
		return repositoryApi.uploadZipItem(categoryPath, istream);
	}

	/**
	 * authorityLevel is passed through unchanged; no range is checked here.
	 */
	public boolean modifyCategoryGroupAuth(String categoryPath, String groupPath, int authorityLevel) throws OZCPException {
		return repositoryApi.modifyCategoryGroupAuth(categoryPath, groupPath, authorityLevel);
	}

	public int getGroupAuthToCategory(String categoryPath, String groupPath) throws OZCPException {
		return repositoryApi.getGroupAuthToCategory(categoryPath, groupPath);
	}

	public IOZGroupInfoList getGroupListAuthToCategory(String categoryPath, int authorityLevel) throws OZCPException {
		return repositoryApi.getGroupListAuthToCategory(categoryPath, authorityLevel);
	}

	public IOZItemInfoList getItemListAuthToGroupInCategory(String categoryPath, String groupPath, int authorityLevel) throws OZCPException {
		return repositoryApi.getItemListAuthToGroupInCategory(categoryPath, groupPath, authorityLevel);
	}

	public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(String categoryPath, String groupPath, int authorityLevel) throws OZCPException {
		return repositoryApi.getCategoryListAuthToGroupInCategory(categoryPath, groupPath, authorityLevel);
	}

	public boolean modifyItemGroupAuth(String itemPath, String groupPath, int authorityLevel) throws OZCPException {
		return repositoryApi.modifyItemGroupAuth(itemPath, groupPath, authorityLevel);
	}

	public int getGroupAuthToItem(String itemPath, String groupPath) throws OZCPException {
		return repositoryApi.getGroupAuthToItem(itemPath, groupPath);
	}

	public IOZGroupInfoList getGroupListAuthToItem(String itemPath, int authorityLevel) throws OZCPException {
		return repositoryApi.getGroupListAuthToItem(itemPath, authorityLevel);
	}

	public IOZItemInfoList getItemListAuthToGroup(String groupPath, int authorityLevel) throws OZCPException {
		return repositoryApi.getItemListAuthToGroup(groupPath, authorityLevel);
	}

	public boolean modifyCategoryUserAuth(String categoryPath, String userDn, int authorityLevel) throws OZCPException {
		return repositoryApi.modifyCategoryUserAuth(categoryPath, userDn, authorityLevel);
	}

	public int getUserAuthToCategory(String categoryPath, String userDn) throws OZCPException {
		return repositoryApi.getUserAuthToCategory(categoryPath, userDn);
	}

	public IOZUserInfoList getUserListAuthToCategory(String categoryPath, int authorityLevel) throws OZCPException {
		return repositoryApi.getUserListAuthToCategory(categoryPath, authorityLevel);
	}

	public IOZItemInfoList getItemListAuthToUserInCategory(String categoryPath, String userDn, int authorityLevel) throws OZCPException {
		return repositoryApi.getItemListAuthToUserInCategory(categoryPath, userDn, authorityLevel);
	}

	public IOZCategoryInfoList getCategoryListAuthToUserInCategory(String categoryPath, String userDn, int authorityLevel) throws OZCPException {
		return repositoryApi.getCategoryListAuthToUserInCategory(categoryPath, userDn, authorityLevel);
	}

	public boolean modifyItemUserAuth(String itemPath, String userDn, int authorityLevel) throws OZCPException {
		return repositoryApi.modifyItemUserAuth(itemPath, userDn, authorityLevel);
	}

	public int getUserAuthToItem(String itemPath, String userDn) throws OZCPException {
		return repositoryApi.getUserAuthToItem(itemPath, userDn);
	}

	public IOZUserInfoList getUserListAuthToItem(String itemPath, int authorityLevel) throws OZCPException {
		return repositoryApi.getUserListAuthToItem(itemPath, authorityLevel);
	}

	public IOZItemInfoList getItemListAuthToUser(String userDn, int authorityLevel) throws OZCPException {
		return repositoryApi.getItemListAuthToUser(userDn, authorityLevel);
	}

	/**
	 * itemPaths and insertColumnValues are forwarded as separate arrays with no length check here,
	 * and the delegate's int result is returned unchanged.
	 */
	public int setUserDefinedResourceSync(String categoryPath, String itemPaths[], String executeType, String insertColumnValues[]) throws OZCPException {
		return repositoryApi.setUserDefinedResourceSync(categoryPath, itemPaths, executeType, insertColumnValues);
	}

	/**
	 * 아이템 등록(개체날짜)
	 * 
	 * @param itemPaths
	 * @param categoryPaths
	 * @param itemComments
	 * @param checkInFlags
	 * @param items
	 * @param userComment
	 * @param itemDatetime
	 * @param returnCodes
	 * @param returnMessages
	 * @return
	 * @exception OZCPException
	 */
	public String[] createItem(String[] itemPaths, String[] categoryPaths, String[] itemComments, boolean[] checkInFlags, InputStream[] items, String userComment, long[] itemDatetime, int[] returnCodes, String[] returnMessages) throws OZCPException {
		// Adds one long per item in itemDatetime to the earlier createItem form, placed between
		// userComment and the output arrays in the delegate call as well.
		return repositoryApi.createItem(itemPaths, categoryPaths, itemComments, checkInFlags, items, userComment, itemDatetime, returnCodes, returnMessages);
	}

	/**
	 * 아이템 개체날짜 변경
	 * 
	 * @param itemPath
	 * @param itemDatetime
	 * 
	 * @return
	 * @exception OZCPException
	 */
	public boolean modifyItemDatetime(String itemPath, long itemDatetime) throws OZCPException {
		return repositoryApi.modifyItemDatetime(itemPath, itemDatetime);
	}

	/**
	 * 아이템 체크인(개체날짜)
	 * 
	 * @param itemPaths
	 * @param isVersionControls
	 * @param items
	 * @param userComment
	 * @param isTransEnable
	 * @param itemDatetime
	 * @param returnCodes
	 * @param returnMessages
	 * @return
	 * @exception OZCPException
	 */
	public boolean[] checkInItem(String[] itemPaths, boolean[] isVersionControls, InputStream[] items, String userComment, boolean[] isTransEnable, long itemDatetime[], int[] returnCodes, String[] returnMessages) throws OZCPException {
		// Adds a per-item itemDatetime array to the earlier checkInItem form, forwarded in the
		// same position between isTransEnable and the output arrays.
		return repositoryApi.checkInItem(itemPaths, isVersionControls, items, userComment, isTransEnable, itemDatetime, returnCodes, returnMessages);
	}

	/**
	 * 아이템 히스토리(개체날짜)
	 * 
	 * @param itemPath
	 * @param version
	 * @param isTransEnable
	 * @param isSequential
	 * @return
	 * @exception OZCPException
	 */
	public InputStream getHistoryItemByDatetime(String itemPath, long version, boolean isTransEnable, boolean isSequential) throws OZCPException {
		// version is a long here, unlike the int version used by getItemByVersion and
		// modifyHistoryItemDatetime.
		return repositoryApi.getHistoryItemByDatetime(itemPath, version, isTransEnable, isSequential);
	}

	/**
	 * 아이템 히스토리 개체날짜 변경
	 * 
	 * @param itemPath
	 * @param version
	 * @param itemDatetime
	 * @return
	 * @exception OZCPException
	 */
	public boolean modifyHistoryItemDatetime(String itemPath, int version, long itemDatetime) throws OZCPException {
		return repositoryApi.modifyHistoryItemDatetime(itemPath, version, itemDatetime);
	}

	/**
	 * 파일암호화
	 * 
	 * @param fileFullPaths
	 * @return
	 * @exception OZCPException
	 */
	public Vector encryptFile(String[] fileFullPaths) throws OZCPException {
		// Returns the delegate's raw Vector unchanged; this signature fixes no element type.
		return repositoryApi.encryptFile(fileFullPaths);
	}

	/**
	 * 디렉토리(폴더)암호화
	 * 
	 * @param path
	 * @param isWithExtension
	 * @return
	 * @exception OZCPException
	 */
	public Vector encryptFile(String path, boolean isWithExtension) throws OZCPException {
		// Picked for a (String, boolean) call; path and isWithExtension go to the delegate's
		// matching overload.
		return repositoryApi.encryptFile(path, isWithExtension);
	}

	/**
	 * 파일복호화
	 * 
	 * @param fileFullPaths
	 * @return
	 * @exception OZCPException
	 */
	public Vector decryptFile(String[] fileFullPaths) throws OZCPException {
		return repositoryApi.decryptFile(fileFullPaths);
	}

	/**
	 * 디렉토리(폴더)복호화
	 * 
	 * @param path
	 * @param isWithExtension
	 * @return
	 * @exception OZCPException
	 */
	public Vector decryptFile(String path, boolean isWithExtension) throws OZCPException {
		return repositoryApi.decryptFile(path, isWithExtension);
	}

	/**
	 * 항목 배포
	 * 
	 * @param encryptAgentFullPaths
	 * @return
	 * @exception OZCPException
	 */
	public InputStream distributeRepository(String[] encryptAgentFullPaths) throws OZCPException {
		// Java picks this overload for a String array argument and the (String, boolean) form
		// otherwise.
		return repositoryApi.distributeRepository(encryptAgentFullPaths);
	}

	/**
	 * 히스토리 의견수정
	 * 
	 * @param itemPath
	 * @param version
	 * @param comment
	 * @return
	 * @exception OZCPException
	 */
	public boolean modifyHistoryItemComment(String itemPath, int version, String comment) throws OZCPException {
		return repositoryApi.modifyHistoryItemComment(itemPath, version, comment);
	}

	/**
	 * Adds the isSubGroupEnable flag to the single-argument getUserInfoListInGroup and forwards it
	 * unchanged.
	 */
	public IOZUserInfoList getUserInfoListInGroup(String groupPath, boolean isSubGroupEnable) throws OZCPException {
		return repositoryApi.getUserInfoListInGroup(groupPath, isSubGroupEnable);
	}

	/**
	 * 그룹정보 받아오기
	 * 
	 * @param groupPath
	 * @param isSubGroupEnable
	 * @return
	 * @exception OZCPException
	 */
	public IOZGroupInfoList getGroupInfoListInGroup(String groupPath, boolean isSubGroupEnable) throws OZCPException {
		return repositoryApi.getGroupInfoListInGroup(groupPath, isSubGroupEnable);
	}

	/**
	 * 카테고리 아래의 항목리스트 받아오기
	 * 
	 * @param categoryPath
	 * @param isSubCatigoryEnable
	 * @return
	 * @exception OZCPException
	 */
	public IOZItemInfoList getItemInfoListInCategory(String categoryPath, boolean isSubCatigoryEnable) throws OZCPException {
		return repositoryApi.getItemInfoListInCategory(categoryPath, isSubCatigoryEnable);
	}

	/**
	 * 카테고리 설명 수정
	 * 
	 * @param categoryPath
	 * @param categoryDesc
	 * @return
	 * @exception OZCPException
	 */
	public boolean modifyCategoryDesc(String categoryPath, String categoryDesc) throws OZCPException {
		return repositoryApi.modifyCategoryDesc(categoryPath, categoryDesc);
	}

	/**
	 * 아이템 히스토리 리스트 받아오기(개체날짜)
	 * 
	 * @param itemPath
	 * @return
	 * @exception OZCPException
	 */
	public IOZHistoryInfoList getHistoryItemListByDatetime(String itemPath) throws OZCPException {
		return repositoryApi.getHistoryItemListByDatetime(itemPath);
	}

	/**
	 * 항목 배포(개체날짜)
	 * 
	 * @param serverItemPaths
	 * @return InputStream
	 * @exception OZCPException
	 */
	public InputStream distributeRepositoryByDatetime(String[] serverItemPaths) throws OZCPException {
		return repositoryApi.distributeRepositoryByDatetime(serverItemPaths);
	}

	/**
	 * Only forwards the logout; the field keeps referring to the same delegate afterwards, so
	 * later calls on this object still go to it.
	 */
	public void logoutToServer() throws OZCPException {
		repositoryApi.logoutToServer();
	}

}
