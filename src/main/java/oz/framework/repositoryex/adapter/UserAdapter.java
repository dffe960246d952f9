package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * Repository user contract used by the adapter layer; each method takes the caller's session key
 * first and reports failures as OZRepositoryException rather than returning null.
 */
public interface UserAdapter extends IOZRepositoryUser
{



    /////////////////////////////////////////////////
    // 사용자 관련 기능
    /////////////////////////////////////////////////


    /**
        * Get the list of all users that belongs to the current group.
        *
        * @param strGroupPath The group path.
        * @param findHere Whether to find only in the current group or also in the subgroups.
        *
        */

    public IOZUserInfoList      getUserList (Object objKey, String strGroupPath, boolean findHere)
                                            throws OZRepositoryException;



    /**
        * Change a user's password.
    */
    public  boolean             changeUserPassword (Object objKey, String ID, String strPassword)
                                                        throws OZRepositoryException;

    /**
    * Add an existing user to an existing group.
    */
    public  boolean             addUserToGroup (Object objKey, String ID, String groupName)
                                                        throws OZRepositoryException;


    /**
        * Rename a user.
    */
    public  boolean             renameUser(Object objKey, String ID, String strName, String strFullPath)
                                                        throws OZRepositoryException;



    /**
     * Takes no session key, so it can be called before any user has logged in, for example while
     * the repository is being opened.
     */
    public boolean              checkUserTables () throws OZRepositoryException;


    /**
    * Returns the number of users.
    *
    */
    public int                  getUserCount(Object objKey)
                                                        throws OZRepositoryException;



    /**
        * Get the user-access history from a date to a date.
        *
        */
    public IOZUserHistoryInfoList   getUserHistoryList(Object objKey, String name, String full_path,
                            String strDateFrom, String strDateTo, String strActionType)
                                                        throws OZRepositoryException;


    /**
    * Get all users.
    *
    */
    public IOZUserInfoList      getAllUsers(Object key) throws OZRepositoryException;



    /**
        * Get a user's property.
    */
    public String               getUserAttribute(Object objKey, String ID, String name,
                                                 String strItemName, String strDefaultValue)
                                                        throws OZRepositoryException;


    /**
        * Get a user's property.
    */
    public String               getUserProperty(Object objKey, String ID, String name, String strItemName)
                                                        throws OZRepositoryException;


    /**
        * Save a user's property.
    */
    public  boolean             setUserProperty(Object objKey, String ID, String name,
                                                String strItemName, String strValue)
                                                        throws OZRepositoryException;


     /**
      * Removes a user identified by both ID and full path and reports the outcome as a boolean.
      */
     public  boolean             deleteUser2(Object objKey, String ID, String strFullPath)
                                                        throws OZRepositoryException;


    /**
     * Removes a user by name only; unlike deleteUser2 it returns nothing, so failure surfaces only
     * as an exception.
     */
    public void                             removeUser (Object objKey, String name)
                                                        throws OZRepositoryException;



}
