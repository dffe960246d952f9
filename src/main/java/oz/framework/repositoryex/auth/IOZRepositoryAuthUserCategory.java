/*
 * Declares how user permissions on categories are handled: setting a user's access type on a
 * category, reading it, and listing the users, items or categories tied to a category and user. It
 * mirrors the group-category interface with a user ID in place of the group ID. The five data
 * methods take an untyped session object first and throw OZRepositoryException. Its ACCESS_TYPE
 * bits run from 256 to 2048, clear of the group bits below them.
 */
package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public interface IOZRepositoryAuthUserCategory
{
    public static final int ACCESS_TYPE_AUTH_USER_CATEGORY_NOT = 0;
    public static final int ACCESS_TYPE_MODIFY_CATEGORY_USERAUTH = 256;
    public static final int ACCESS_TYPE_GET_USERAUTH_TO_CATEGORY = 512;
    public static final int ACCESS_TYPE_GET_USERLIST_AUTH_TO_CATEGORY = 1024;
    public static final int ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER_IN_CATEGORY = 2048;
    
    /**
     * 131072 is bit 17, the next bit after the group-category list bit 65536, so the two
     * category-list types can be set together in one int.
     */
    public static final int ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_USER_IN_CATEGORY = 131072;
    	
    public int getAccessTypeAuthUserCategory();
    
    public IOZRepository getOZRepository() throws OZRepositoryException;
    
    public boolean modifyCategoryUserAuth(Object poSession, 
            String psCategoryID, 
            String psUserID, 
            int pnAccessType,
            String psDesc) throws OZRepositoryException; 
    
    public int getUserAuthToCategory(Object poSession, 
            String psCategoryID, 
            String psUserID) throws OZRepositoryException;
    
    public IOZUserInfoList getUserListAuthToCategory(Object poSession, 
            String psCategoryID, 
            int pnAccessType) throws OZRepositoryException;
    
    public IOZItemInfoList getItemListAuthToUserInCategory(Object poSession, 
            String psCategoryId, 
            String psUserId,
            int pnAccessType) throws OZRepositoryException;
    
    public IOZCategoryInfoList getCategoryListAuthToUserInCategory(Object poSession, 
            String psCategoryId, 
            String psUserId,
            int pnAccessType) throws OZRepositoryException;
}
