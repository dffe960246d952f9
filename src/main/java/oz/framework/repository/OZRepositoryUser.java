package oz.framework.repository;

import java.util.Vector;

/**
 * A repository user as the first repository API returns it.
 */
public interface OZRepositoryUser
{
    public String getUserName();

    public int getUserID();

    /**
     * Raw Vector: this interface leaves the element type open.
     */
    public Vector getGroupList();

    public String getDescription();

    public String getPassWord();

    public byte getPermission();

    public byte getDirectPermission();

    public byte getInDirectPermission();

    /**
     * Being logged in and being allowed to log in are separate flags.
     */
    public boolean getIsLoggedIn();

    public int getSessionID();

    public boolean getIsLoginEnabled();

    public String getAllowIp();
}
