package oz.framework.repository;

import java.util.Vector;

/**
 * A user group as the first repository API returns it.
 */
public interface OZRepositoryGroup
{
    public String getGroupName();

    public int getGroupID();

    public int getParentGroupID();

    /**
     * Raw Vector: this interface leaves the element type open, so callers must cast.
     */
    public Vector getGroupAdminList();

    public byte getDirectPermission();

    public byte getInDirectPermission();

    public byte getPermission();

    public String getDescription();

    public String getFullPath();
}
