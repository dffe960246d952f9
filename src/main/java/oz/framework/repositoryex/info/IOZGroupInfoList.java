package oz.framework.repositoryex.info;

/**
 * An indexed list of group infos.
 */
public interface IOZGroupInfoList
{
    public int getSize();

    /**
     * Entries are read by index; getSize gives how many there are.
     */
    public IOZGroupInfo getGroupInfo(int index);
}
