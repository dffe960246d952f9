package oz.framework.repositoryex.info;

/**
 * An indexed list of item infos.
 */
public interface IOZItemInfoList
{
    /**
     * Entries are read by index; getSize gives how many there are.
     */
    public IOZItemInfo getItemInfo(int i);

    public int getSize();

    public IOZItemInfo[] getItemInfos();
}
