/*
 * Getters for one user account: identity and group, password, description, update time, login
 * state and session, login permission, last login IP and time, a numeric perm and an allowed-IP
 * string.
 */
package oz.framework.repositoryex.info;

public interface IOZUserInfo
{
    /*
     * 사용자 정보
     */
    
    public String getUserID();

    public String getPassword();
    
    public String getUserName();

    public String getGroupID();
    
    public String getGroupName();

    public String getDesc();

    public long getUpdateUserTime();

    public boolean isLoggedIn();
    
    public String getSessionID();

    public boolean isLoginEnabled();

    public String getLoginIP();
    
    public long getLastLoginTime();
    
    public int getPerm();
    
    public String getAllowip();
}
