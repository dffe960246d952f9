package oz.framework.repositoryex;

import java.io.InputStream;

import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;

/**
 * Category (folder) operations of a repository adapter. Array calls report per-entry failures in
 * the errorCode and errorMessage arrays.
 */
public interface IOZRepositoryCategory {

	/**
	 * Returns the set of category operations this implementation supports, as bit flags.
	 */
	int getAccessTypeCategory();

	/**
	 * The arrays run in parallel: entry i of each input, errorCode and errorMessage belong to the
	 * same new item. The callee fills the error arrays, so the caller sizes them to
	 * itemName.length.
	 */
	String[] createItemInCategory(Object session, String[] itemName, String[] itemDesc, String[] categoryID, InputStream[] srcStream, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	/**
	 * categoryID names the parent of each new category; the CategoryAdapter overload calls this
	 * parameter parentCategoryIDs.
	 */
	String[] createCategory(Object session, String[] categoryName, String[] categoryID, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	String modifyCategoryName(Object session, String categoryID, String newCategoryName, String comment) throws OZRepositoryException;

	/**
	 * recursive[i] goes with categoryID[i], and the returned flags come one per entry.
	 */
	boolean[] deleteCategory(Object session, String[] categoryID, boolean[] recursive, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	boolean hasTheItemInCategory(Object session, String itemID) throws OZRepositoryException;

	int getItemCountInCategory(Object session, String categoryID) throws OZRepositoryException;

	IOZItemInfoList getItemListInCategory(Object session, String categoryID) throws OZRepositoryException;

	IOZCategoryInfo getCategoryInfo(Object session, String categoryID) throws OZRepositoryException;

	IOZCategoryInfoList getCategoryListInCategory(Object session, String categoryID, boolean fullInfo) throws OZRepositoryException;

	/**
	 * Moves the items into the category.
	 */
	boolean transferItem(Object session, String[] itemID, String categoryID) throws OZRepositoryException;

	/**
	 * Moves the category, with what it holds, under the target category.
	 */
	boolean transferCategory(Object session, String categoryID, String targetCategoryID) throws OZRepositoryException;

	/**
	 * The arrays run in parallel, as in deleteCategory, but there is no recursive flag.
	 */
	boolean[] unDeleteCategory(Object session, String[] categoryID, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	String getCategoryIdOfItem(Object session, String itemID) throws OZRepositoryException;

	IOZItemInfoList getDeletedItemListInCategory(Object session, String categoryID) throws OZRepositoryException;
}
