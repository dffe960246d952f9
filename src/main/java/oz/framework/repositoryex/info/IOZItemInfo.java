package oz.framework.repositoryex.info;

/**
 * Metadata of one repository item.
 */
public interface IOZItemInfo
{
    public String getItemID();

    public long getUpdateTime();

    public String getItemName();

    public String getDesc();

    public String getCheckOutUser();

    public String getCategoryID();

    public String getCheckOutLocalPath();

    /**
     * Whether the item is checked out; getCheckOutUser and getCheckOutLocalPath describe that
     * check-out.
     */
    public boolean isCheckOut();

    public int getPerm();

    public String getComment();

    public String getCategoryName();

    public String getCreateUserID();

    public String getCreateUserName();

    public boolean isDeletable();
}
