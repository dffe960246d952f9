package oz.framework.repositoryex.info;

/**
 * One checked-in version of an item.
 */
public interface IOZHistoryInfo
{
    public long getHistoryCheckInTime();

    public String getHistoryCheckInComment();

    public String getItemID();

    /**
     * The version this entry records; getItemID ties it to its item.
     */
    public int getHistoryItemVersion();

    public String getHistoryCheckInUser();

    public String getItemName();
}
