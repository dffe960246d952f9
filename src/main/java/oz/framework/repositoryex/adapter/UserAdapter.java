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
        * Make a user an administrator, recording clientInfo.
    */
    public  boolean             addAdmin (Object objKey, String ID, String clientInfo)
                                                        throws OZRepositoryException;

    /**
    * Take a user's administrator rights away, recording clientInfo.
    */
    public  boolean             removeAdmin (Object objKey, String ID, String clientInfo)
                                                        throws OZRepositoryException;


    /**
        * Set the IP addresses a user may log in from, recording clientInfo.
    */
    public  boolean             modifyAllowIP(Object objKey, String ID, String allowIP, String clientInfo)
                                                        throws OZRepositoryException;



    /**
     * Returns whether logins are checked by an external login; takes no session key.
     */
    public boolean              isExternalLogin () throws OZRepositoryException;


    /**
    * Returns the number of administrators.
    *
    */
    public int                  getAdminCount(Object objKey)
                                                        throws OZRepositoryException;



    /**
        * Get the user-access history from a date to a date.
        *
        */
    public IOZUserHistoryInfoList   getUserHistoryList(Object objKey, String userID, String strDateFrom,
                            String strDateTo, String level, String ip)
                                                        throws OZRepositoryException;


    /**
    * Get all administrators.
    *
    */
    public IOZUserInfoList      getAdminList(Object key) throws OZRepositoryException;



    /**
        * Create a user, recording clientInfo.
    */
    public String               createUser(Object objKey, String userName, String password,
                                                 String userDesc, String clientInfo)
                                                        throws OZRepositoryException;


    /**
        * Rename a user, recording clientInfo.
    */
    public String               modifyUserName(Object objKey, String ID, String newName, String clientInfo)
                                                        throws OZRepositoryException;


    /**
        * Change a user's password, recording clientInfo.
    */
    public  boolean             modifyUserPwd(Object objKey, String ID, String oldPassword,
                                                String newPassword, String clientInfo)
                                                        throws OZRepositoryException;


     /**
      * Removes a user, recording clientInfo, and reports the outcome as a boolean.
      */
     public  boolean             deleteUser(Object objKey, String ID, String clientInfo)
                                                        throws OZRepositoryException;


    /**
     * Records in the user history that the session's user has logged in from clientInfo.
     */
    public void                             recordLogin (Object objKey, String clientInfo)
                                                        throws OZRepositoryException;



}
