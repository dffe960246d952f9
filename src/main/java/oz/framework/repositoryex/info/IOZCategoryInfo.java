package oz.framework.repositoryex.info;

/**
 * Metadata of one repository category.
 */
public interface IOZCategoryInfo
{
    public String getCategoryID();

    public String getCategoryName();

    /**
     * A plain int. Its meaning is not defined by this interface.
     */
    public int getPerm();

    /**
     * The parent is given both by ID and by name (getParentCategoryName).
     */
    public String getParentCategoryID();

    public String getDesc();

    public String getParentCategoryName();

    public String getComment();

    public long getUpdateTime();

    public String getCreateUserID();

    public String getCreateUserName();
}
