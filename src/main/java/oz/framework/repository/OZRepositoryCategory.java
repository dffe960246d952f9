package oz.framework.repository;

import java.util.Vector;

/**
 * A repository category as the first repository API returns it.
 */
public interface OZRepositoryCategory
{
    public String getCategoryName();

    public int getCategoryID();

    public int getParentCategoryID();

    /**
     * Raw Vector: this interface leaves the element type open, so callers must cast.
     */
    public Vector getCategoryAdminList();

    public byte getDirectPermission();

    public byte getInDirectPermission();

    public byte getPermission();

    public String getDescription();

    public String getFullPath();
}
