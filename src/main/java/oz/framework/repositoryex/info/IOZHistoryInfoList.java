package oz.framework.repositoryex.info;

/**
 * An indexed list of history infos.
 */
public interface IOZHistoryInfoList
{
    /**
     * Entries are read by index; getSize gives how many there are.
     */
    public IOZHistoryInfo getHistoryInfo(int index);

    public int getSize();
}
