/*
 * Declares how group permissions on categories are handled: setting a group's access type on a
 * category, reading it back, and listing the groups, items or categories that a category and group
 * are tied to. The five data methods take an untyped session object first and may throw
 * OZRepositoryException, as does getOZRepository. The ACCESS_TYPE values are single bits that do
 * not overlap with those of the other three auth interfaces in this package, so they can be ORed
 * into one int and tested with AND.
 */
package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;

public interface IOZRepositoryAuthGroupCategory
{

    public static final int ACCESS_TYPE_AUTH_GROUP_CATEGORY_NOT = 0;
    public static final int ACCESS_TYPE_MODIFY_CATEGORY_GROUPAUTH = 1;
    public static final int ACCESS_TYPE_GET_GROUPAUTH_TO_CATEGORY = 2;
    public static final int ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_CATEGORY = 4;
    public static final int ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP_IN_CATEGORY = 8;
    
    /**
     * 65536 is bit 16, one above the highest bit (32768) used by the item and user interfaces, so
     * it stays clear of them.
     */
    public static final int ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_GROUP_IN_CATEGORY = 65536;
    	
    public int getAccessTypeAuthGroupCategory();
    
    public IOZRepository getOZRepository() throws OZRepositoryException;
    
    public boolean modifyCategoryGroupAuth(Object poSession, 
            String psCategoryID, 
            String psGroupID, 
            int pnAccessType,
            String psDesc) throws OZRepositoryException; 
    
    public int getGroupAuthToCategory(Object poSession, 
            String psCategoryID, 
            String psGroupID) throws OZRepositoryException;
    
    public IOZGroupInfoList getGroupListAuthToCategory(Object poSession, 
            String psCategoryID, 
            int pnAccessType) throws OZRepositoryException;
    
    public IOZItemInfoList getItemListAuthToGroupInCategory(Object poSession, 
            String psCategoryId, 
            String psGroupId,
            int pnAccessType) throws OZRepositoryException;
	
    public IOZCategoryInfoList getCategoryListAuthToGroupInCategory(Object poSession, 
    		String psCategoryId, 
			String psGroupId,
    		int pnAccessType) throws OZRepositoryException;
}
