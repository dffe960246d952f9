package oz.framework.repository;

/**
 * One checked-in version of an item, as the first repository API returns it.
 */
public interface OZRepositoryHistory
{
    public String getHistoryItemPath();

    public int getHistoryItemVersion();

    /**
     * The date comes as text, not as a Date like OZRepositoryItem.getUpdateTime.
     */
    public String getHistoryDate();

    public String getHistoryCheckInUser();
}
