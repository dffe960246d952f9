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

    public IOZItemInfo getItemInfo(Object session, String itemID) throws OZRepositoryException;

    /** Returns the item's number of versions, the latest version. */
    public int getItemCount(Object session, String itemID) throws OZRepositoryException;

    /** createItem, recording clientInfo. */
    public String[] addItemNames(Object session, String[] itemNames, String[] itemDescs, InputStream[] data,
                                 String comment, int[] errorCode, String[] errorMessage, String clientInfo)
                                 throws OZRepositoryException;

    /** modifyItemName, recording clientInfo. */
    public String getItemAttribute(Object session, String itemID, String itemName, String comment, String clientInfo)
                                   throws OZRepositoryException;

    /** deleteItem, recording clientInfo. */
    public boolean[] getItemFlags(Object session, String[] itemIDs, boolean[] destroy, String comment, int[] errorCode,
                                  String[] errorMessage, String clientInfo) throws OZRepositoryException;

    /** createItem, giving each item the update time in updateTimes. */
    public String[] addItemData(Object session, String[] itemNames, String[] itemDescs, InputStream[] data,
                                String comment, long[] updateTimes, int[] errorCode, String[] errorMessage)
                                throws OZRepositoryException;

    /** checkInItem, recording clientInfo. */
    public boolean[] updateItemFlags(Object session, String[] itemIDs, InputStream[] data, String comment,
                                     boolean[] keepCheckOut, int[] errorCode, String[] errorMessage, String clientInfo)
                                     throws OZRepositoryException;

    /** checkInItem, giving each item the update time in updateTimes. */
    public boolean[] writeItemContents(Object session, String[] itemIDs, InputStream[] data, String comment,
                                       boolean[] keepCheckOut, long[] updateTimes, int[] errorCode,
                                       String[] errorMessage) throws OZRepositoryException;

    /** Sets the item's update time. */
    public boolean setItemSize(Object session, String itemID, long time) throws OZRepositoryException;

    public IOZItemInfoList getItemInfoList(Object session, String categoryID, boolean recursive)
                                           throws OZRepositoryException;
}
