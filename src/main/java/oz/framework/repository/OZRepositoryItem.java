package oz.framework.repository;

import java.util.Date;
import java.util.Vector;

/**
 * A repository item as the first repository API returns it.
 */
public interface OZRepositoryItem
{
    public String getItemName();

    public int getItemId();

    public int getItemType();

    public String getDescription();

    /**
     * The checkout user comes both as a numeric ID and as a name.
     */
    public int getCheckOutUserId();

    public String getCheckOutUserName();

    public String getCheckOutFolder();

    public Date getUpdateTime();

    public boolean getIsCheckedOut();

    public byte getDirectPermission();

    public byte getInDirectPermission();

    /**
     * Raw Vectors: this interface leaves the element types open, so callers must cast.
     */
    public Vector getAdminList();

    public Vector getCategoryList();
}
