/*
 * Answers the repository's group and user authority queries for the local adapter without keeping
 * any authority data of its own. The calls that list what a group or user may see inside a
 * category ignore the group or user ID and the level, and forward to the adapter's category
 * component. Every group and every user therefore gets the same plain category listing. The
 * access-type getters return fixed constants. Every other query and every modify call throws
 * OZRepositoryException 10611001 "Not supported."
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import java.util.Hashtable;
import java.util.Vector;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public class LocalRepositoryAuth implements IOZRepositoryAuthGroupCategory,
		IOZRepositoryAuthGroupItem, IOZRepositoryAuthUserCategory,
		IOZRepositoryAuthUserItem {
	/**
	 * Given by the constructor and used two ways: getOZRepository returns it, and the
	 * category-scoped list methods reach the category component through it.
	 */
	private OZLocalRepositoryAdapter adapter = null;

	/**
	 * Filled from OZRepositoryAdapterFactory.getInstance during construction, and read nowhere
	 * else in this class.
	 */
	private OZRepositoryAdapterManager adapterManager = null;

	public OZLog log = null;

	public LocalRepositoryAuth(OZLocalRepositoryAdapter adapter, OZLog log) {
		this.adapter = adapter;
		this.log = log;
		// Any exception from the factory is swallowed, so construction always succeeds and
		// adapterManager simply stays null in that case.
		try {
			adapterManager = OZRepositoryAdapterFactory.getInstance();
		} catch (Exception localException) {
		}
	}

	public IOZRepository getOZRepository() throws OZRepositoryException {
		return adapter;
	}

	/**
	 * A fixed value reported for group-to-category authority. No field or argument is read.
	 */
	public int getAccessTypeAuthGroupCategory() {
		return 65544;
	}

	/**
	 * This method, like every other refused operation here, throws the same code 10611001 with the
	 * same text. A caller cannot tell these refusals apart by code.
	 */
	public int getGroupAuthToCategory(Object userInfo, String GroupID,
			String categoryID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZGroupInfoList getGroupListAuthToCategory(Object userInfo,
			String CategoryID, int level) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	protected OZGroupInfoListImpl getGroupInfoList(Vector authList,
			String targetInfoID, Hashtable groupListHash)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * GroupID and levelType are not consulted. The result is the ordinary item listing of
	 * ParentCategoryID, identical for every group.
	 */
	public IOZItemInfoList getItemListAuthToGroupInCategory(Object userInfo,
			String GroupID, String ParentCategoryID, int levelType)
			throws OZRepositoryException {
		return adapter.getRepositoryCategory().getItemListInCategory(userInfo,
				ParentCategoryID);
	}

	/**
	 * Forwards with recursive set to false, so the list holds ParentCategoryID itself followed by
	 * its direct subdirectories only. GroupID and levelType have no effect on it.
	 */
	public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(
			Object userInfo, String GroupID, String ParentCategoryID,
			int levelType) throws OZRepositoryException {
		return adapter.getRepositoryCategory().getCategoryListInCategory(
				userInfo, ParentCategoryID, false);
	}

	/**
	 * Reports zero, and every item-level group query below throws.
	 */
	public int getAccessTypeAuthGroupItem() {
		return 0;
	}

	public int getGroupAuthToItem(Object userInfo, String GroupID,
			String itemID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZGroupInfoList getGroupListAuthToItem(Object userInfo,
			String itemID, int level) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZItemInfoList getItemListAuthToGroup(Object userInfo,
			String GroupID, int levelType) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * A fixed constant for user-to-category authority, different from the group-to-category value.
	 */
	public int getAccessTypeAuthUserCategory() {
		return 133120;
	}

	public int getUserAuthToCategory(Object userInfo, String UserID,
			String categoryID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZUserInfoList getUserListAuthToCategory(Object userInfo, String CategoryID,
			int level) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Same forwarding as the group variant: userID and levelType are ignored, and the caller's
	 * userInfo is passed through unchanged.
	 */
	public IOZItemInfoList getItemListAuthToUserInCategory(Object userInfo,
			String userID, String ParentCategoryID, int levelType)
			throws OZRepositoryException {
		return adapter.getRepositoryCategory().getItemListInCategory(userInfo,
				ParentCategoryID);
	}

	/**
	 * Also non-recursive, so it returns the category plus its direct child directories.
	 */
	public IOZCategoryInfoList getCategoryListAuthToUserInCategory(
			Object userInfo, String userID, String ParentCategoryID,
			int levelType) throws OZRepositoryException {
		return adapter.getRepositoryCategory().getCategoryListInCategory(
				userInfo, ParentCategoryID, false);
	}

	/**
	 * Zero, matching the fact that all item-level user queries throw.
	 */
	public int getAccessTypeAuthUserItem() {
		return 0;
	}

	public int getUserAuthToItem(Object userInfo, String UserID, String itemID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZUserInfoList getUserListAuthToItem(Object userInfo,
			String itemID, int level) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZItemInfoList getItemListAuthToUser(Object userInfo, String userID,
			int levelType) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * All four modify methods throw before doing anything. Authority can never be changed through
	 * this adapter.
	 */
	public boolean modifyItemUserAuth(Object userInfo, String userID,
			String itemID, int accessType, String accessValue)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean modifyCategoryUserAuth(Object userInfo, String userID,
			String categoryID, int accessType, String accessValue)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean modifyItemGroupAuth(Object userInfo, String groupID,
			String itemID, int accessType, String accessValue)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean modifyCategoryGroupAuth(Object userInfo, String groupID,
			String categoryID, int accessType, String accessValue)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}
}
