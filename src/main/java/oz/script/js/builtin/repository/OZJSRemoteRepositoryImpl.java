/*
 * Exposes a remote repository server to scripts through the OZJSRepository interface. Each method
 * forwards to one OZFrameworkRepositoryExAPI connection that a constructor opens, and turns
 * framework failures into OZJSRepositoryException with the framework's code and message. Batch
 * framework calls are wrapped with one-element arrays so each method acts on a single path. These
 * calls report a per-path failure through an int array and a String array, and the method checks
 * the message after the call. uploadFile chains several calls: it checks whether the item and its
 * category exist, may create the category, then creates the item and may check it out, or checks
 * in a new revision if the item exists. splitItemPath turns repository and local paths into a
 * parent and a name for those calls.
 */
package oz.script.js.builtin.repository;

import java.io.InputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkRepositoryExAPI;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.util.archive.PathNormalizer;

public class OZJSRemoteRepositoryImpl implements OZJSRepository {
	/**
	 * The one connection every method uses. It is assigned only in the constructors.
	 */
	private OZFrameworkRepositoryExAPI frameworkApi;

	/**
	 * Connects by host and port. An OZCPException from building the connection is thrown as is,
	 * not translated into OZJSRepositoryException.
	 */
	public OZJSRemoteRepositoryImpl(String host, int port, String user, String pwd, boolean useComp) throws OZCPException {
		this.frameworkApi = new OZFrameworkRepositoryExAPI(host, port, user, pwd, useComp);
	}

	/**
	 * Same as the host and port constructor, but the server is given as one serverConfig string.
	 */
	public OZJSRemoteRepositoryImpl(String serverConfig, String user, String pwd, boolean useComp) throws OZCPException {
		this.frameworkApi = new OZFrameworkRepositoryExAPI(serverConfig, user, pwd, useComp);
	}

	@Override
	public String getAccessibleTopNode() throws OZJSRepositoryException {
		// A constant root. No server call is made, so this never throws, despite its signature.
		return "/";
	}

	@Override
	public IOZCategoryInfoList getCategoryListInCategory(String catPath) throws OZJSRepositoryException {
		try {
			// The flag is fixed to false. The catch below is the translation used by nearly every
			// method: the same error code and message, rethrown as the script-level exception.
			return this.frameworkApi.getCategoryListInCategory(catPath, false);
		} catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public IOZItemInfoList getItemListInCategory(String catPath) throws OZJSRepositoryException {
		IOZItemInfoList ret = null;
		try {
			// ret stays null only if the call throws, and then the catch throws instead, so a
			// normal return is whatever the framework returned.
			ret = this.frameworkApi.getItemListInCategory(catPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public boolean hasItemInRepository(String itemPath) throws OZJSRepositoryException {
		boolean ret = false;
		try {
			// Returns the framework's answer directly. Note that uploadFile relies on this public
			// method, so a failure here reaches uploadFile's caller as OZJSRepositoryException
			// before anything is created.
			ret = this.frameworkApi.hasTheItem(itemPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	// A category that does not exist makes getCategoryInfo fail.
	private boolean hasCategoryInRepository(String catPath) {
		try {
			// The returned info is discarded; only whether the call throws matters.
			this.frameworkApi.getCategoryInfo(catPath);
			return true;
		}
		catch (OZCPException e) {
			// Any OZCPException gives false, whatever its error code.
			return false;
		}
	}

	@Override
	public InputStream downloadFile(String itemPath) throws OZJSRepositoryException {
		try {
			int[] eInts = new int[1];
			String[] eStrs = new String[1];
			// One path goes into the batch call, and the stream for it is element 0. eInts and
			// eStrs receive that path's error code and message.
			InputStream ret = frameworkApi.getItemsUnCondition(new String[]{itemPath}, new boolean[]{false}, new boolean[]{false}, eInts, eStrs)[0];
			// Only a non-null, non-empty message counts as failure. eInts[0] is read only in that
			// case, to build the exception.
			if (eStrs[0] != null && !"".equals(eStrs[0])) {
				throw new OZJSRepositoryException(eInts[0], eStrs[0]);
			}
			
			return ret;
		}
		catch(OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public InputStream downloadFile(String itemPath, int version) throws OZJSRepositoryException {
		try {
			// Fetches a specific revision with a fixed false flag. No error arrays are involved;
			// failure comes only as an exception.
			return this.frameworkApi.getItemByVersion(itemPath, version, false);
		} catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Creates the item when itemPathInRepo is absent, in its category, which is created first if
	 * it is missing too, and checks in a new revision when it exists.
	 * Both paths report failure as OZJSRepositoryException.
	 */
	@Override
	public void uploadFile(InputStream content, String localFullPath, String itemPathInRepo, boolean beCheckOut, String comment) throws OZJSRepositoryException {
		try {
			// Example: "/a/b/c.ozr" gives paths = {"/a/b", "c.ozr"}, and "/c.ozr" gives
			// {"", "c.ozr"}, an item directly under the root.
			String[] paths = this.splitItemPath(itemPathInRepo);
			// The existence check decides between the create branch and the check-in branch below;
			// nothing is created before it returns.
			if (!this.hasItemInRepository(itemPathInRepo)) {
				try {
					int[] eInts = new int[1];
					String[] eStrs = new String[1];
					// createItem is given the item's category in newCats[0]: its path ("/" for the
					// root), or the value returned when the category has to be created first.
					String[] newCats = new String[]{"".equals(paths[0]) ? "/" : paths[0]};
					// Only the immediate category is checked and created; its parent rows[0] is
					// not checked here.
					if (!this.hasCategoryInRepository(newCats[0])) {
						// The item's category is itself split into its parent and its own name:
						// "/a/b" gives rows = {"/a", "b"}.
						String[] rows = this.splitItemPath(paths[0]);
						// The returned array replaces newCats, so createItem gets whatever
						// createCategory returned in element 0. Arguments go as names {rows[1]}
						// then parents {rows[0]}; addCategory passes its arguments parent first.
						newCats = this.frameworkApi.createCategory(new String[]{rows[1]}, new String[]{rows[0]}, comment, eInts, eStrs);
						// The error arrays are filled by createCategory, and a message stops the
						// upload before any item is created.
						if (eStrs[0] != null && !"".equals(eStrs[0])) {
							throw new OZJSRepositoryException(eInts[0], eStrs[0]);
						}
					}
	
					// Separate arrays keep createItem's result apart from createCategory's.
					int[] eInts2 = new int[1];
					String[] eStrs2 = new String[1];
					// Creates one item named paths[1] in category newCats[0] from content. Element
					// 0 of the result is the item reference used for the check-out below.
					String[] newItems = this.frameworkApi.createItem( new String[]{paths[1]},
																		new String[]{""},
																		new String[]{newCats[0]},
																		new boolean[]{false},
																		new InputStream[]{content},
																		comment,
																		eInts2,
																		eStrs2);
					if (eStrs2[0] != null && !"".equals(eStrs2[0])) {
						throw new OZJSRepositoryException(eInts2[0], eStrs2[0]);
					}
					// beCheckOut triggers a check-out only for a newly created item; on the
					// check-in branch it is passed to checkInItem instead.
					if (beCheckOut) {
						// Only the parent folder of localFullPath is used: "/work/c.ozr" gives
						// paths2[0] = "/work" and the file name is dropped.
						String[] paths2 = this.splitItemPath(localFullPath);
						int[] eInts3 = new int[1];
						String[] eStrs3 = new String[1];
						// Uses the same Long.MAX_VALUE and false arguments as checkOut when
						// isLongTime is false. The returned streams are not used.
						this.frameworkApi.checkOutItem( new String[]{newItems[0]},
														new String[]{paths2[0]},
														new long[]{Long.MAX_VALUE},
														new boolean[]{false},
														new String[]{""},
														eInts3,
														eStrs3);
					}
				}
				catch (OZCPException e) {
					// Wraps OZCPException from the category, item and check-out calls.
					// OZJSRepositoryException thrown inside the branch passes through untouched.
					throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
				}
			}
			else {
				int[] eInts = new int[1];
				String[] eStrs = new String[1];
				// The item exists, so a new revision is checked in from content. beCheckOut fills
				// the same boolean slot that checkIn fills with isMajor.
				this.frameworkApi.checkInItem(	new String[]{itemPathInRepo},
												new boolean[]{false},
												new InputStream[]{content},
												comment,
												new boolean[]{beCheckOut},
												eInts,
												eStrs);
				if (eStrs[0] != null && !"".equals(eStrs[0])) {
					throw new OZJSRepositoryException(eInts[0], eStrs[0]);
				}
			}
		}
		catch (OZCPException e) {
			// Catches OZCPException from the check-in branch. Exceptions from splitItemPath and
			// hasItemInRepository are already OZJSRepositoryException and are not caught here.
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void checkIn(boolean isMajor, String itemPathInRepo, InputStream fileContent, String comment) throws OZJSRepositoryException {
		try {
			int[] eInts = new int[1];
			String[] eStrs = new String[1];
			// Same call shape as uploadFile's check-in branch, with isMajor in the per-item
			// boolean array.
			this.frameworkApi.checkInItem(	new String[]{itemPathInRepo},
											new boolean[]{false},
											new InputStream[]{fileContent},
											comment,
											new boolean[]{isMajor},
											eInts,
											eStrs);
			if (eStrs[0] != null && !"".equals(eStrs[0])) {
				throw new OZJSRepositoryException(eInts[0], eStrs[0]);
			}
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public InputStream checkOut(String itemPathInRepo, String localFullPath, boolean isLongTime, String comment) throws OZJSRepositoryException {
		try {
			InputStream ret = null;
			int[] eInts = new int[1];
			String[] eStrs = new String[1];

			// The two branches differ in the long value (0 or Long.MAX_VALUE) and in the return
			// value. Only the isLongTime branch keeps the returned stream.
			if (isLongTime) {
				InputStream[] rets = this.frameworkApi.checkOutItem(new String[]{itemPathInRepo}, new String[]{localFullPath}, new long[]{0}, new boolean[]{false}, new String[]{comment}, eInts, eStrs);
				ret = rets[0];
			}
			else {
				this.frameworkApi.checkOutItem(new String[]{itemPathInRepo}, new String[]{localFullPath}, new long[]{Long.MAX_VALUE}, new boolean[]{false}, new String[]{comment}, eInts, eStrs);
			}
			// Checked after either branch, so a failure throws even when a stream was already
			// obtained.
			if (eStrs[0] != null && !"".equals(eStrs[0])) {
				throw new OZJSRepositoryException(eInts[0], eStrs[0]);
			}

			// null when isLongTime is false; callers get content only from a long-time check-out.
			return ret;
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public InputStream undoCheckOut(String itemPathInRepo, boolean downLoadback) throws OZJSRepositoryException {
		try {
			int[] eInts = new int[1];
			String[] eStrs = new String[1];
			InputStream ret = null;

			// downLoadback is passed per item. rets[0] is taken before the error check, and an
			// error message still throws, so that stream is never returned.
			InputStream[] rets = this.frameworkApi.undoCheckOutItem(new String[]{itemPathInRepo}, new boolean[]{downLoadback}, new boolean[]{false}, eInts, eStrs);
			ret = rets[0];

			if (eStrs[0] != null && !"".equals(eStrs[0])) {
				throw new OZJSRepositoryException(eInts[0], eStrs[0]);
			}
			return ret;
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public String getCheckOutFolder(String itemPathInRepo) throws OZJSRepositoryException {
		try {
			// Fetches the item info on every call and returns only its check-out local path.
			return this.frameworkApi.getItemInfo(itemPathInRepo).getCheckOutLocalPath();
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public String getCheckOutUserName(String itemPathInRepo) throws OZJSRepositoryException {
		try {
			// Same lookup as getCheckOutFolder, returning the check-out user instead.
			return this.frameworkApi.getItemInfo(itemPathInRepo).getCheckOutUser();
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void addCategory(String parentCatPath, String categoryName, String comment) throws OZJSRepositoryException {
		try {
			int[] errorCode = new int[1];
			String[] errorMsg = new String[1];
			// Arguments are passed parent first, then name. The framework's return value is
			// ignored.
			this.frameworkApi.createCategory(new String[]{parentCatPath}, new String[]{categoryName}, comment, errorCode, errorMsg);
			// "".equals(null) is false, so a null message reaches the second test and does not
			// throw.
			if (!"".equals(errorMsg[0]) && errorMsg[0] != null) {
				throw new OZJSRepositoryException(errorCode[0], errorMsg[0]);
			}
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void deleteCategory(String categoryPathInRepo, String comment) throws OZJSRepositoryException {
		try {
			int[] eInts = new int[1];
			String[] eStrs = new String[1];
			// The per-category flag is fixed to true.
			this.frameworkApi.deleteCategory(new String[]{categoryPathInRepo}, new boolean[]{true}, comment, eInts, eStrs);
			if (!"".equals(eStrs[0]) && eStrs[0] != null) {
				throw new OZJSRepositoryException(eInts[0], eStrs[0]);
			}
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void renameCategory(String categoryPathInRepo, String newCategoryName, String comment)
			throws OZJSRepositoryException {
		try {
			// No error arrays are involved; failure is reported only by exception.
			this.frameworkApi.modifyCategoryName(categoryPathInRepo, newCategoryName, comment);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	@Override
	public void deleteItem(String itemPathInRepo, String comment) throws OZJSRepositoryException {
		try {
			int[] eInts = new int[1];
			String[] eStrs = new String[1];
			// The per-item flag is fixed to true, as in deleteCategory.
			this.frameworkApi.deleteItem(new String[]{itemPathInRepo}, new boolean[]{true}, comment, eInts, eStrs);
			if (!"".equals(eStrs[0]) && eStrs[0] != null) {
				throw new OZJSRepositoryException(eInts[0], eStrs[0]);
			}
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void renameItem(String itemPathInRepo, String newItemName, String comment) throws OZJSRepositoryException {
		try {
			// As with renameCategory, failure comes only as an exception.
			this.frameworkApi.modifyItemName(itemPathInRepo, newItemName, comment);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public IOZHistoryInfoList getHistoryItemList(String itemPathInRepo) throws OZJSRepositoryException {
		IOZHistoryInfoList ret = null;
		try {
			// Returns the framework's list object directly, or throws on failure.
			ret = this.frameworkApi.getHistoryItemList(itemPathInRepo);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public void rollbackItem(String filePath, int version, String comment) throws OZJSRepositoryException {
		try {
			// Passes the path, version and comment through unchanged; the framework method is
			// spelled rollBackItem.
			this.frameworkApi.rollBackItem(filePath, version, comment);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void clearHistoryItem(String filePath, int version) throws OZJSRepositoryException {
		try {
			// Removes the given version of the item's history; no comment is passed.
			this.frameworkApi.removeHistoryItem(filePath, version);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public String getGroupPathOfUser(String userId) throws OZJSRepositoryException {
		try {
			// Returns what getGroupIdOfUser gives as the group path.
			return this.frameworkApi.getGroupIdOfUser(userId);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public IOZGroupInfoList getGroupListInGroup(String groupPath) throws OZJSRepositoryException {
		IOZGroupInfoList ret = null;
		try {
			// Lists sub-groups of groupPath through getSubGroupInfoList.
			ret = this.frameworkApi.getSubGroupInfoList(groupPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public IOZUserInfoList getUserListInGroup(String groupPath) throws OZJSRepositoryException {
		IOZUserInfoList ret = null;
		try {
			// Lists the users in groupPath through getUserInfoListInGroup.
			ret = this.frameworkApi.getUserInfoListInGroup(groupPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public void createGroup(String groupName, String parentGroup, String description) throws OZJSRepositoryException {
		try {
			// The arguments are reordered: parent group first, then the name and description.
			this.frameworkApi.createGroup(parentGroup, groupName, description);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void deleteGroup(String groupFullPath) throws OZJSRepositoryException {
		try {
			// Deletes by the full group path.
			this.frameworkApi.deleteGroup(groupFullPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void updateGroupName(String groupFullPath, String newName) throws OZJSRepositoryException {
		try {
			// Renames the group at groupFullPath to newName.
			this.frameworkApi.modifyGroupName(groupFullPath, newName);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void createUser(String userId, String groupPath, String userName, String password) throws OZJSRepositoryException {
		try {
			// The arguments are reordered to group, user name, user id, password.
			this.frameworkApi.createUserInGroup(groupPath, userName, userId, password);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	@Override
	public void updateUserName(String userId, String newName) throws OZJSRepositoryException {
		try {
			// Changes the display name of userId.
			this.frameworkApi.modifyUserName(userId, newName);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public boolean checkUserPassword(String userId, String password) throws OZJSRepositoryException {
		try {
			// Returns the framework's check result directly.
			return this.frameworkApi.checkUserPwd(userId, password);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public boolean updateUserPassword(String userId, String oldPassword, String newPassword) throws OZJSRepositoryException {
		try {
			// Returns the framework's boolean result; only an OZCPException is translated.
			return this.frameworkApi.modifyUserPwd(userId, oldPassword, newPassword);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void updateUserDescription(String userId, String description) throws OZJSRepositoryException {
		try {
			// Changes the description of userId.
			this.frameworkApi.modifyUserDesc(userId, description);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void deleteUser(String userId) throws OZJSRepositoryException {
		try {
			// Deletes userId.
			this.frameworkApi.deleteUser(userId);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void addGroupAdmin(String groupPath, String userId) throws OZJSRepositoryException {
		try {
			// The framework takes the user id first, then the group path.
			this.frameworkApi.addGroupAdmin(userId, groupPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void removeGroupAdmin(String groupPath, String userId) throws OZJSRepositoryException {
		try {
			// Same argument order as addGroupAdmin.
			this.frameworkApi.removeGroupAdmin(userId, groupPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public IOZGroupInfoList getGroupListAuthToItem(String itemPath, byte auth) throws OZJSRepositoryException {
		IOZGroupInfoList ret = null;
		try {
			// auth is passed through unchanged as a byte.
			ret = this.frameworkApi.getGroupListAuthToItem(itemPath, auth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public IOZUserInfoList getUserListAuthToItem(String itemPath, byte auth) throws OZJSRepositoryException {
		IOZUserInfoList ret = null;
		try {
			// Same shape as getGroupListAuthToItem, returning users.
			ret = this.frameworkApi.getUserListAuthToItem(itemPath, auth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public IOZGroupInfoList getGroupListAuthToCategory(String categoryPath, byte auth) throws OZJSRepositoryException {
		IOZGroupInfoList ret = null;
		try {
			// Category counterpart of getGroupListAuthToItem.
			ret = this.frameworkApi.getGroupListAuthToCategory(categoryPath, auth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public IOZUserInfoList getUserListAuthToCategory(String categoryPath, byte auth) throws OZJSRepositoryException {
		IOZUserInfoList ret = null;
		try {
			// Category counterpart of getUserListAuthToItem.
			ret = this.frameworkApi.getUserListAuthToCategory(categoryPath, auth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public byte getUserAuthToCategory(String categoryPath, String userId) throws OZJSRepositoryException {
		byte ret;
		try {
			// The user id goes first. The cast keeps the low 8 bits of the result, so a value of
			// 200 would come back as -56.
			ret = (byte)this.frameworkApi.getUserAuthToCategory(userId, categoryPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public byte getGroupAuthToCategory(String categoryPath, String userId) throws OZJSRepositoryException {
		byte ret;
		try {
			// Unlike the other three auth getters, the path is passed first, with the userId
			// parameter second.
			ret = (byte)this.frameworkApi.getGroupAuthToCategory(categoryPath, userId);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public byte getUserAuthToItem(String itemPath, String userId) throws OZJSRepositoryException {
		byte ret;
		try {
			// User id first, as in getUserAuthToCategory; the same byte narrowing applies.
			ret = (byte)this.frameworkApi.getUserAuthToItem(userId, itemPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public byte getGroupAuthToItem(String itemPath, String groupId) throws OZJSRepositoryException {
		byte ret;
		try {
			// Group id first, then the item path.
			ret = (byte)this.frameworkApi.getGroupAuthToItem(groupId, itemPath);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
		return ret;
	}

	@Override
	public void updateItemUserAuth(String itemPathInRepo, String userName, byte newAuth)
			throws OZJSRepositoryException {
		try {
			// Path first, then user name and new level.
			this.frameworkApi.modifyItemUserAuth(itemPathInRepo, userName, newAuth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void updateItemGroupAuth(String itemPathInRepo, String groupId, byte newAuth)
			throws OZJSRepositoryException {
		try {
			// Path first, then group id and new level.
			this.frameworkApi.modifyItemGroupAuth(itemPathInRepo, groupId, newAuth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void updateCategoryUserAuth(String categoryPathInRepo, String userName, byte newAuth)
			throws OZJSRepositoryException {
		try {
			// Path first, then user name and new level.
			this.frameworkApi.modifyCategoryUserAuth(categoryPathInRepo, userName, newAuth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public void updateCategoryGroupAuth(String categoryPathInRepo, String groupId, byte newAuth)
			throws OZJSRepositoryException {
		try {
			// Unlike the other three modifiers, the group id is passed before the category path.
			this.frameworkApi.modifyCategoryGroupAuth(groupId, categoryPathInRepo, newAuth);
		}
		catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}


    // Splits a normalized path into { parent path, last name }; a path without "/" gets a leading one.
    private String[] splitItemPath(String ifullPath) throws OZJSRepositoryException {
    	// Null and "" are rejected with code 10606034 before normalizing.
    	if (ifullPath == null || ifullPath.length() == 0)
    	{
    		throw new OZJSRepositoryException(10606034L, "itemFullPath is null.");
    	}

    	String[] paths = new String[2];
        // Splitting uses the normalized form, so separators are looked up in what normalize
        // returns. normalize runs outside the try, so its exceptions are not wrapped.
        String fullPath = PathNormalizer.normalize(ifullPath);
        try {
        	int lastIndex = fullPath.lastIndexOf("/");
        	// No slash means a bare name under the root: "c.ozr" becomes "/c.ozr" and splits into
        	// {"", "c.ozr"}.
        	if(lastIndex == -1) {
        		fullPath = "/" + fullPath;
        		lastIndex = fullPath.lastIndexOf("/");
        	}
        	// Everything before the last slash is the parent, and the rest is the name:
        	// "/a/b/c.ozr" gives {"/a/b", "c.ozr"}.
        	paths[0] = fullPath.substring(0, lastIndex);
        	paths[1] = fullPath.substring(lastIndex + 1);
            return paths;
        }
        catch (Exception e) {
        	// Any exception from the split is reported with code 10606000 and its message.
        	throw new OZJSRepositoryException(10606000L, e.getMessage());
        }
    }


	@Override
	public ISearchResult[] searchItem(String catPath, int category, String searchValue, String attribute, String owner, String date, String revision) throws OZJSRepositoryException {
		try {
			// The arguments are reordered for the framework: path, attribute, owner, date,
			// category, revision, then searchValue last.
			return this.frameworkApi.getSearchItemListInCategory(catPath, attribute, owner, date, category, revision, searchValue);
		} catch (OZCPException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}
	
}
