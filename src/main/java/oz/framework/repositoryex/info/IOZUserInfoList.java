package oz.framework.repositoryex.info;

/**
 * An indexed list of user infos.
 */
public interface IOZUserInfoList
{
    public int getSize();

    /**
     * cnt is the index of the entry wanted, not a count.
     */
    public IOZUserInfo getUserInfo(int cnt);
}
