/*
 * Declares how user permissions on single items are handled: writing a user's access type on an
 * item, reading it, and listing the users with access to an item or the items open to a user. The
 * four data methods take a session object first and throw OZRepositoryException. The ACCESS_TYPE
 * bits 4096 to 32768 fill the gap between the user-category bits and the two category-list bits.
 */
package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

public interface IOZRepositoryAuthUserItem
{
    public static final int ACCESS_TYPE_AUTH_USER_ITEM_NOT = 0;
    public static final int ACCESS_TYPE_MODIFY_ITEM_USERAUTH = 4096;
    public static final int ACCESS_TYPE_GET_USERAUTH_TO_ITEM = 8192;
    public static final int ACCESS_TYPE_GET_USERLIST_AUTH_TO_ITEM = 16384;
    public static final int ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER = 32768;
    
    public int getAccessTypeAuthUserItem();
    
    public IOZRepository getOZRepository() throws OZRepositoryException;
    
    public boolean modifyItemUserAuth(Object poSession, 
            String psItemID, 
            String psUserID, 
            int pnAccessType,
            String psDesc) throws OZRepositoryException; 
    
    public int getUserAuthToItem(Object poSession, 
            String psItemID, 
            String psUserID) throws OZRepositoryException;
    
    public IOZUserInfoList getUserListAuthToItem(Object poSession, 
            String psItemID, 
            int pnAccessType) throws OZRepositoryException;
    
    public IOZItemInfoList getItemListAuthToUser(Object poSession, 
            String psUserID, 
            int pnAccessType) throws OZRepositoryException;
}
