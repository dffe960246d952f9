package oz.framework.repositoryex;

import java.io.InputStream;

import oz.framework.repositoryex.info.IOZHistoryInfoList;

/**
 * Version history of items. The ACCESS_ values are the request types of the history message.
 */
public interface IOZRepositoryItemHistory {

	/**
	 * Each value is one distinct bit, so getAccessTypeItemHistory can combine them in one int.
	 */
	static final int ACCESS_ROLLBACK_ITEM = 0x00000001;
	static final int ACCESS_GET_ITEM_BY_VERSION = 0x00000002;
	static final int ACCESS_GET_HISTORY_ITEM_LIST = 0x00000004;
	static final int ACCESS_GET_DELETE_HISTORY_ITEMINFO = 0x00000008;
	static final int ACCESS_REMOVE_HISTORY_ITEM = 0x00000010;
	static final int ACCESS_OPEN_ITEM_HISTORY_STREAM = 0x00000020;
	static final int ACCESS_RESTORE_ITEM_HISTORY = 0x00000040;
	static final int ACCESS_UPDATE_ITEM_HISTORY_COMMENT = 0x00000080;
	static final int ACCESS_GET_ITEM_HISTORY_LIST = 0x00000100;

	int getAccessTypeItemHistory();

	/**
	 * Versions are ints, as in OZRepositoryHistory.getHistoryItemVersion, while item IDs are
	 * Strings.
	 */
	boolean rollBackItem(Object session, String itemID, int version, String comment) throws OZRepositoryException;

	InputStream getItemByVersion(Object session, String itemID, int version) throws OZRepositoryException;

	IOZHistoryInfoList getHistoryItemList(Object session, String itemID) throws OZRepositoryException;

	IOZHistoryInfoList getDeleteHistoryItemInfo(Object session, String itemID) throws OZRepositoryException;

	/**
	 * The itemID and version pair picks one history entry.
	 */
	boolean removeHistoryItem(Object session, String itemID, int version) throws OZRepositoryException;
}
