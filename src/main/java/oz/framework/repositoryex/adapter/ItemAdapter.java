package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;

/**
 * Item contract used by the adapter layer: the variants of the item operations that also take the
 * client's address (clientInfo), given times, or a point in time to read at.
 */
public interface ItemAdapter extends IOZRepositoryItem
{
    /** Reads the items as they were at the given time. */
    public InputStream[] readItemStreamsAt(Object session, String[] itemIDs, int[] errorCode, String[] errorMessage,
                                           long time) throws OZRepositoryException;

    /** getItems with the changed-only check, read as the items were at the given time. */
    public InputStream[] readItemStreams(Object session, String[] itemIDs, boolean[] changed, long[] modifiedTime,
                                         int[] errorCode, String[] errorMessage, long time) throws OZRepositoryException;

    /**
     * Reads the current metadata only: this method takes neither a point in time nor clientInfo,
     * unlike the stream reads and changes around it.
     */
    public IOZItemInfo getItemInfo(Object session, String itemID) throws OZRepositoryException;

    /** Returns the item's number of versions. */
    public int getLatestVersion(Object session, String itemID) throws OZRepositoryException;

    /** Also records clientInfo. */
    public String[] createItem(Object session, String[] itemNames, String[] itemDescs, InputStream[] data,
                               String comment, int[] errorCode, String[] errorMessage, String clientInfo)
                               throws OZRepositoryException;

    /** Also records clientInfo. */
    public String modifyItemName(Object session, String itemID, String itemName, String comment, String clientInfo)
                                 throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean[] deleteItem(Object session, String[] itemIDs, boolean[] destroy, String comment, int[] errorCode,
                                String[] errorMessage, String clientInfo) throws OZRepositoryException;

    /** Gives each item the update time in updateTimes. */
    public String[] createItem(Object session, String[] itemNames, String[] itemDescs, InputStream[] data,
                               String comment, long[] updateTimes, int[] errorCode, String[] errorMessage)
                               throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean[] checkInItem(Object session, String[] itemIDs, InputStream[] data, String comment,
                                 boolean[] keepCheckOut, int[] errorCode, String[] errorMessage, String clientInfo)
                                 throws OZRepositoryException;

    /** Gives each item the update time in updateTimes. */
    public boolean[] checkInItem(Object session, String[] itemIDs, InputStream[] data, String comment,
                                 boolean[] keepCheckOut, long[] updateTimes, int[] errorCode,
                                 String[] errorMessage) throws OZRepositoryException;

    /** Sets the item's update time. */
    public boolean setItemUpdateTime(Object session, String itemID, long time) throws OZRepositoryException;

    /**
     * Lists the items of one category. Like getItemInfo it takes no clientInfo.
     */
    public IOZItemInfoList getItemInfoList(Object session, String categoryID, boolean recursive)
                                           throws OZRepositoryException;
}
