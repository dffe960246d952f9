package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.OZRepositoryException;

/**
 * Category contract used by the adapter layer: the variants of item creation that also record the
 * client's address, or keep the items' given times.
 */
public interface CategoryAdapter extends IOZRepositoryCategory
{
    /**
     * Also records clientInfo in the user history.
     */
    public String[] createItemInCategory(Object session, String[] itemNames, String[] itemDescs, String[] categoryIDs,
                                         InputStream[] data, String comment, int[] errorCode, String[] errorMessage,
                                         String clientInfo) throws OZRepositoryException;

    /**
     * Gives each item the update time in updateTimes.
     */
    public String[] createItemInCategory(Object session, String[] itemNames, String[] itemDescs, String[] categoryIDs,
                                         InputStream[] data, String comment, long[] updateTimes, int[] errorCode,
                                         String[] errorMessage) throws OZRepositoryException;

    /** Also records clientInfo. */
    public String[] createCategory(Object session, String[] categoryNames, String[] parentCategoryIDs, String comment,
                                   int[] errorCode, String[] errorMessage, String clientInfo) throws OZRepositoryException;

    /** Also records clientInfo. */
    public String modifyCategoryName(Object session, String categoryID, String newCategoryName, String comment,
                                     String clientInfo) throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean[] deleteCategory(Object session, String[] categoryIDs, boolean[] recursive, String comment,
                                    int[] errorCode, String[] errorMessage, String clientInfo) throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean transferItem(Object session, String[] itemIDs, String categoryID, String clientInfo)
                                throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean transferCategory(Object session, String categoryID, String targetCategoryID, String clientInfo)
                                    throws OZRepositoryException;

    /** Sets the category's description. */
    public boolean modifyCategoryDesc(Object session, String categoryID, String desc) throws OZRepositoryException;
}
