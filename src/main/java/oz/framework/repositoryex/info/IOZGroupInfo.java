package oz.framework.repositoryex.info;

import java.util.HashMap;

/**
 * One user group; getGroupAdminList maps admin ID to admin name.
 */
public interface IOZGroupInfo
{
    public String getGroupID();

    public String getGroupName();

    /**
     * A raw map: callers cast the keys to admin IDs and the values to admin names.
     */
    public HashMap getGroupAdminList();

    public String getParentGroupID();

    public String getDesc();

    public int getPerm();

    public String getParentGroupName();

    public long getUpdateTime();
}
