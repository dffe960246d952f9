/*
 * Declares how group permissions on single items are handled: writing a group's access type on an
 * item, reading it, and listing the groups with access to an item or the items open to a group.
 * The four data methods take a session object first and throw OZRepositoryException. The
 * ACCESS_TYPE bits 16 to 128 follow on from the 1 to 8 used by the group-category interface.
 */
package oz.framework.repositoryex.auth;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;

public interface IOZRepositoryAuthGroupItem
{
    /**
     * Zero sets no bit, so an AND test against it never matches any other constant.
     */
    public static final int ACCESS_TYPE_AUTH_GROUP_ITEM_NOT = 0;
    public static final int ACCESS_TYPE_MODIFY_ITEM_GROUPAUTH = 16;
    public static final int ACCESS_TYPE_GET_GROUPAUTH_TO_ITEM = 32;
    public static final int ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_ITEM = 64;
    public static final int ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP = 128;
    	
    public int getAccessTypeAuthGroupItem();
    
    public IOZRepository getOZRepository() throws OZRepositoryException;
    
    public boolean modifyItemGroupAuth(Object poSession, 
            String psItemID, 
            String psGroupID, 
            int pnAccessType,
            String psDesc) throws OZRepositoryException; 
    
    public int getGroupAuthToItem(Object poSession, 
            String psItemID, 
            String psGroupID) throws OZRepositoryException;
    
    public IOZGroupInfoList getGroupListAuthToItem(Object poSession, 
            String psItemID, 
            int pnAccessType) throws OZRepositoryException;
    
    public IOZItemInfoList getItemListAuthToGroup(Object poSession, 
            String psGroupID, 
            int pnAccessType) throws OZRepositoryException;
}
