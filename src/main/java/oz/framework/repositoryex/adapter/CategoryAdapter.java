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
     * Creates items in categories like createItemInCategory, recording clientInfo in the user
     * history.
     */
    public String[] putItems(Object session, String[] itemNames, String[] itemDescs, String[] categoryIDs,
                             InputStream[] data, String comment, int[] errorCode, String[] errorMessage,
                             String clientInfo) throws OZRepositoryException;

    /**
     * Creates items in categories like createItemInCategory, giving each the update time in
     * updateTimes.
     */
    public String[] addItems(Object session, String[] itemNames, String[] itemDescs, String[] categoryIDs,
                             InputStream[] data, String comment, long[] updateTimes, int[] errorCode,
                             String[] errorMessage) throws OZRepositoryException;

    /** createCategory, recording clientInfo. */
    public String[] listItemNames(Object session, String[] categoryNames, String[] parentCategoryIDs, String comment,
                                  int[] errorCode, String[] errorMessage, String clientInfo) throws OZRepositoryException;

    /** modifyCategoryName, recording clientInfo. */
    public String getCategoryAttribute(Object session, String categoryID, String newCategoryName, String comment,
                                       String clientInfo) throws OZRepositoryException;

    /** deleteCategory, recording clientInfo. */
    public boolean[] getCategoryFlags(Object session, String[] categoryIDs, boolean[] recursive, String comment,
                                      int[] errorCode, String[] errorMessage, String clientInfo) throws OZRepositoryException;

    /** transferItem, recording clientInfo. */
    public boolean checkCategoryAccess(Object session, String[] itemIDs, String categoryID, String clientInfo)
                                       throws OZRepositoryException;

    /** transferCategory, recording clientInfo. */
    public boolean deleteCategory2(Object session, String categoryID, String targetCategoryID, String clientInfo)
                                   throws OZRepositoryException;

    /** Sets the category's description. */
    public boolean hasCategory(Object session, String categoryID, String desc) throws OZRepositoryException;
}
