package oz.framework.repositoryex.info;

/**
 * An indexed list of category infos.
 */
public interface IOZCategoryInfoList
{
    /**
     * Entries are read by index; getSize gives how many there are.
     */
    public IOZCategoryInfo getCategoryInfo(int index);

    public int getSize();

    public IOZCategoryInfo[] getCategoryInfos();
}
