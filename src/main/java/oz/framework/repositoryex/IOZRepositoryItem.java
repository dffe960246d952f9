package oz.framework.repositoryex;

import java.io.InputStream;

import oz.framework.repositoryex.info.IOZItemInfo;

/**
 * Item operations of a repository adapter. Array calls report per-item failures in the errorCode
 * and errorMessage arrays. The ACCESS_ values are the request types of the item message; an
 * adapter's getAccessTypeItem sets the bits of the variants it offers.
 */
public interface IOZRepositoryItem {

	/**
	 * Each value is one distinct bit, from 0x1 up to 0x10000, so getAccessTypeItem can combine
	 * them in one int.
	 */
	static final int ACCESS_CREATE_ITEM = 0x00000001;
	static final int ACCESS_MODIFY_ITEM_NAME = 0x00000002;
	static final int ACCESS_DELETE_ITEM = 0x00000004;
	static final int ACCESS_UNDELETE_ITEM = 0x00000008;
	static final int ACCESS_MODIFY_ITEM_DESC = 0x00000010;
	static final int ACCESS_HAS_THE_ITEM = 0x00000020;
	static final int ACCESS_GET_ITEMINFO = 0x00000040;
	static final int ACCESS_GET_ITEMS = 0x00000080;
	static final int ACCESS_GET_ITEMS_AT = 0x00000100;
	static final int ACCESS_CHECKOUT_ITEM = 0x00000200;
	static final int ACCESS_CHECKIN_ITEM = 0x00000400;
	static final int ACCESS_UNDO_CHECKOUT_ITEM = 0x00000800;
	static final int ACCESS_IS_CHECKOUT_USER = 0x00001000;
	static final int ACCESS_ADD_ITEM_DATA = 0x00002000;
	static final int ACCESS_SET_ITEM_SIZE = 0x00004000;
	static final int ACCESS_WRITE_ITEM_CONTENTS = 0x00008000;
	static final int ACCESS_GET_ITEMINFO_LIST = 0x00010000;

	int getAccessTypeItem();

	/**
	 * The arrays run in parallel: entry i of itemName, itemDesc, stream, errorCode and
	 * errorMessage belong to the same item. The caller sizes the error arrays to itemName.length.
	 */
	String[] createItem(Object session, String[] itemName, String[] itemDesc, InputStream[] stream, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	String modifyItemName(Object session, String itemID, String itemName, String comment) throws OZRepositoryException;

	/**
	 * destroy[i] goes with itemID[i].
	 */
	boolean[] deleteItem(Object session, String[] itemID, boolean[] destroy, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	boolean[] unDeleteItem(Object session, String[] itemID, String comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	boolean modifyItemDesc(Object session, String itemID, String itemDesc) throws OZRepositoryException;

	IOZItemInfo getItemInfo(Object session, String itemID) throws OZRepositoryException;

	boolean hasTheItem(Object session, String itemID) throws OZRepositoryException;

	/**
	 * Reads every listed item, with no modified-time check.
	 */
	InputStream[] getItems(Object session, String[] itemID, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	/**
	 * Reads only the items whose modified time differs from the given one; changed[i] tells which.
	 */
	InputStream[] getItems(Object session, String[] itemID, boolean[] changed, long[] modifiedTime, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	/**
	 * Every array runs per item: localPath[i], modifiedTime[i] and comment[i] go with itemID[i].
	 * The comment here is per item, unlike checkInItem.
	 */
	InputStream[] checkOutItem(Object session, String[] itemID, String[] localPath, long[] modifiedTime, String[] comment, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	/**
	 * keepCheckOut[i] goes with itemID[i], while one comment covers the whole batch.
	 */
	boolean[] checkInItem(Object session, String[] itemID, InputStream[] stream, String comment, boolean[] keepCheckOut, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	/**
	 * replace[i] goes with itemID[i].
	 */
	InputStream[] undoCheckOutItem(Object session, String[] itemID, boolean[] replace, int[] errorCode, String[] errorMessage) throws OZRepositoryException;

	/**
	 * Unlike the other array calls, this takes no errorCode or errorMessage arrays.
	 */
	boolean[] isCheckOutUser(Object session, String[] itemID) throws OZRepositoryException;
}
