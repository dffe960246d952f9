package oz.framework.repositoryex.info;

/**
 * One search hit: either an item or a history version.
 */
public interface ISearchResult
{
    public IOZItemInfo getItemInfo();

    public IOZHistoryInfo getHistoryInfo();

    /**
     * Check isItemInfo or isHistoryInfo before calling the matching getter.
     */
    public boolean isItemInfo();

    public boolean isHistoryInfo();
}
