/*
 * Carries one repository item request between client and server: write serializes the fields for
 * the chosen operation type, read rebuilds them on the other side, and fetchMessage runs the
 * operation against the repository adapter and writes a response. The integer type picks one
 * switch branch in each of read, write and fetchMessage. Each branch uses its own subset of the
 * per-item arrays, so all three must agree on which fields a type carries and in what order.
 * fetchMessage runs the USL check first when USL is enabled, then folds per-item error messages
 * into the service status before writing the response.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.ParamCipher;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.CategoryAdapter;
import oz.framework.repositoryex.adapter.ItemAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.server.ResourceManager;
import oz.usl.OZUSLServer;
import oz.util.PathUtils;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The per-item arrays are parallel: index i in itemIDs, compress, modifiedTimes, itemStreams and
 * the others all describe the same item, so any array a type uses must be at least as long as the
 * array its count is taken from.
 */
public class OZRepositoryRequestItem extends OZCPRequestAbstract {
	/**
	 * Logger named from the framework log version plus this class name; read and write log their
	 * IOExceptions here, and fetchMessage logs its debug and failure messages here.
	 */
	protected static final OZLog cat = OZLogManager
	.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryRequestItem");
	/**
	 * The single-value fields serve operations on one item (rename, description, info, existence,
	 * update time); the plural arrays below serve the batch operations.
	 */
	private String itemID;
	private String itemName;
	private String itemDesc;
	private String categoryID;
	private String comment;
	private String itemIDs[];
	private String itemNames[];
	private String itemDescs[];
	private String categoryIDs[];
	/**
	 * Item bodies come from StreamUtil during read, in zipped or plain form according to the
	 * matching compress flag, and are handed to the create and check-in calls.
	 */
	private InputStream itemStreams[];
	private boolean destroys[];
	private boolean keepCheckOut[];
	private String localCheckOutFolders[];
	private long localFileTimes[];
	private boolean replaces[];
	private long modifiedTimes[]; // 아이템의 마지막 수정날짜를 등록
	private boolean compress[]; // 파일 압축 여부 - true : 압축 처리. false : 압축하지 않음
	private boolean objStreams[]; // 파일 Stream로 처리 여부 - true : Object 처리. false : Stream 처리.(절차
								  // 없음/추천)
	private boolean partialItem;// 부분다운로드1
	protected int[] nLoaclCacheLengths;// 부분다운로드2
	protected long[] LoaclCacheModifiedTimes;// 부분다운로드3
	protected String[] strLoaclCacheKeys;// 부분다운로드4
	private String checkOutComments[];
	private long createdTimes[]; // 아이템의 생성날짜를 등록
	/**
	 * dateTime has two roles: for GET_ITEMS_AT it is the epoch-millisecond cut-off parsed from
	 * text, and for SET_ITEM_SIZE it is read as a raw long and passed to setItemUpdateTime.
	 */
	private long dateTime;
	/**
	 * Only GET_ITEMINFO_LIST reads or sends this flag.
	 */
	private boolean recursive;

	/**
	 * Registers the fully qualified class name, which write sends ahead of every other field.
	 */
	public OZRepositoryRequestItem() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestItem");
	}

	public void setiID(String itemID) {
		this.itemID = itemID;
	}

	public void setiName(String itemName) {
		this.itemName = itemName;
	}

	public void setiDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public void setcID(String categoryID) {
		this.categoryID = categoryID;
	}

	public void setiComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Setters keep the caller's array reference as is; later changes to that array, such as the
	 * message rewrites in fetchMessage, are shared with the caller.
	 */
	public void setiIDs(String itemIDs[]) {
		this.itemIDs = itemIDs;
	}

	public String[] getiIDs() {
		return itemIDs;
	}

	public void setiNames(String itemNames[]) {
		this.itemNames = itemNames;
	}

	public void setiDescs(String itemDescs[]) {
		this.itemDescs = itemDescs;
	}

	public void setcIDs(String categoryIDs[]) {
		this.categoryIDs = categoryIDs;
	}

	public void setItemStreams(InputStream itemStreams[]) {
		this.itemStreams = itemStreams;
	}

	/**
	 * Fills destroys, which only DELETE_ITEM reads and sends, one flag per entry of itemIDs.
	 */
	public void setDestorys(boolean destorys[]) {
		this.destroys = destorys;
	}

	public void setKeepCheckOut(boolean keepCheckOut[]) {
		this.keepCheckOut = keepCheckOut;
	}

	/**
	 * Folders are used only by CHECKOUT_ITEM, paired by index with itemIDs and localFileTimes.
	 */
	public void setLocalChekcOutFolders(String localCheckOutFolders[]) {
		this.localCheckOutFolders = localCheckOutFolders;
	}

	public void setLocalFiletimes(long localFileTimes[]) {
		this.localFileTimes = localFileTimes;
	}

	public void setReplaces(boolean replaces[]) {
		this.replaces = replaces;
	}

	public void setModifiedTimes(long modifiedTimes[]) {
		this.modifiedTimes = modifiedTimes;
	}

	public void setCompress(boolean compress[]) {
		this.compress = compress;
	}

	public void setObjStreams(boolean objStreams[]) {
		this.objStreams = objStreams;
	}

	/**
	 * When true, each GET_ITEMS_AT entry also carries a cache key, a cached length and a cache
	 * modified time, on the wire and in the response.
	 */
	public void setIsPartialItem(boolean PartialItem) {
		this.partialItem = PartialItem;
	}

	public boolean getIsPartialItem() {
		return this.partialItem;
	}

	public String[] getLoaclCacheKeys() {
		return strLoaclCacheKeys;
	}

	/**
	 * Keys pair by index with nLoaclCacheLengths and LoaclCacheModifiedTimes; write sends all
	 * three for every item when partialItem is set.
	 */
	public void setLoaclCacheKeys(String[] strLoaclCacheKeys) {
		this.strLoaclCacheKeys = strLoaclCacheKeys;
	}

	public void setCheckOutCmts(String checkOutComments[]) {
		this.checkOutComments = checkOutComments;
	}

	public void setCreatedTimes(long createdTimes[]) {
		this.createdTimes = createdTimes;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * The pattern needs milliseconds, while the GET_ITEMS_AT text carries only seconds; read
	 * appends ".999" before parsing. Each message object holds its own instance.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Decodes a message body: environment, then type, then the fields of that type in the exact
	 * order write produced them. Arrays are allocated from the count read off the stream, and
	 * serviceParameter collects a readable summary of every value read.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {

		// The try exists only to log IOExceptions; they are rethrown unchanged.
		try {
			// Reading starts at the environment, so the class name that write puts first is not
			// consumed here.
			env.read(in);
			setType(in.readInt());
			int cnt;
			switch (type) {
			case IOZRepositoryItem.ACCESS_CREATE_ITEM: // create items
				// readCount rejects negative counts before any array is sized, so a bad count
				// fails as an IOException instead of a NegativeArraySizeException. A count of zero
				// gives empty arrays and skips the loop.
				cnt = readCount(in);
				itemNames = new String[cnt];
				itemDescs = new String[cnt];
				categoryIDs = new String[cnt];
				itemStreams = new InputStream[cnt];
				compress = new boolean[cnt];
				for (int i = 0; i < cnt; i++) {
					// Only the name passes through decryptIfEncrypted; description and category ID
					// are used as sent.
					itemNames[i] = decryptIfEncrypted(in.readString(), 1);
					itemDescs[i] = in.readString();
					categoryIDs[i] = in.readString();
					// The compress flag comes before the body and decides whether the zipped or
					// the plain reader consumes it.
					compress[i] = in.readBoolean();
					if (compress[i]) {
						itemStreams[i] = StreamUtil.readZipItem(in);
					} else {
						itemStreams[i] = StreamUtil.readItem(in);
					}
					serviceParameter.append("iNames[" + i + "]=" + itemNames[i] + ", iDescs[" + i + "]=" + itemDescs[i] + ", ");
					serviceParameter.append("cIDs[" + i + "]=" + categoryIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
				}
				// One comment follows the whole loop and applies to the entire batch.
				comment = in.readString();
				serviceParameter.append("comment=" + comment);
				break;
			case IOZRepositoryItem.ACCESS_MODIFY_ITEM_NAME: // modify item name
				itemID = decryptIfEncrypted(in.readString(), 1);
				itemName = in.readString();
				comment = in.readString();
				serviceParameter.append("iID=" + itemID + ", iName=" + itemName + ", iComment=" + comment);
				break;
			case IOZRepositoryItem.ACCESS_DELETE_ITEM: // delete items
				cnt = readCount(in);
				itemIDs = new String[cnt];
				destroys = new boolean[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					destroys[i] = in.readBoolean();
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isDestorys[" + i + "]=" + destroys[i] + ", ");
				}
				comment = in.readString();
				serviceParameter.append("comment=" + comment);
				break;
			case IOZRepositoryItem.ACCESS_UNDELETE_ITEM: // undelete items
				cnt = readCount(in);
				itemIDs = new String[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", ");
				}
				comment = in.readString();
				serviceParameter.append("comment=" + comment);
				break;
			case IOZRepositoryItem.ACCESS_MODIFY_ITEM_DESC: // modify item description
				itemID = decryptIfEncrypted(in.readString(), 1);
				itemDesc = in.readString();
				serviceParameter.append("iID=" + itemID + ", iDesc=" + itemDesc);
				break;
			case IOZRepositoryItem.ACCESS_HAS_THE_ITEM: // has the item
				// This type takes the ID as sent, without the decryption applied to item IDs in
				// the other branches.
				itemID = in.readString();
				serviceParameter.append("iID=" + itemID);
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMINFO: // item info
				itemID = decryptIfEncrypted(in.readString(), 1);
				serviceParameter.append("iID=" + itemID);
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMS: // get items
				cnt = readCount(in);
				itemIDs = new String[cnt];
				compress = new boolean[cnt];
				objStreams = new boolean[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					compress[i] = in.readBoolean();
					objStreams[i] = in.readBoolean();
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
					serviceParameter.append("isObjStreams[" + i + "]=" + objStreams[i] + ", ");
				}
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMS_AT: // get items with modified times
				// The partial flag comes before the date text and the count, matching the order
				// write uses.
				this.partialItem = in.readBoolean();
				serviceParameter.append("isPartialItem=" + this.partialItem + ";");
				// Only peers whose reported version reaches this threshold send the date text; for
				// older peers nothing is read, since reading a string they never sent would
				// misalign every later field.
				if (env.getCPYourVersion() >= 20140527) {
					String strDateTime = in.readString();
					if (StringUtil2.isNullOrEmpty(strDateTime)) {
						dateTime = 0;
					} else {
						try {
							// Appending ".999" makes a seconds-only text parse to the last
							// millisecond of that second; for example a time of 10:15:30 becomes
							// 10:15:30.999.
							Date date = dateFormat.parse(strDateTime + ".999");
							dateTime = date.getTime();
						} catch (ParseException e) {
							// Text that does not match the pattern leaves the cut-off at 0, as an
							// empty string does.
							dateTime = 0;
						}
					}
				} else {
					dateTime = 0;
				}
				cnt = readCount(in);
				itemIDs = new String[cnt];
				modifiedTimes = new long[cnt];
				compress = new boolean[cnt];
				objStreams = new boolean[cnt];

				// Without partial download each entry has four fields; the break leaves the switch
				// before the three cache arrays are allocated, so they stay as they were.
				if (!this.partialItem) {// if partialDownload is false.
					for (int i = 0; i < cnt; i++) {
						itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
						modifiedTimes[i] = in.readLong();
						compress[i] = in.readBoolean();
						objStreams[i] = in.readBoolean();
						serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", modifiedTimes[" + i + "]=" + modifiedTimes[i] + ", ");
						serviceParameter.append("isCompress[" + i + "]=" + compress[i] + ", isObjStreams[" + i + "]=" + objStreams[i] + ", ");
					}
					break;
				}
				// With partial download each entry adds cache key, cached length and cache
				// modified time, in that order, after the four common fields.
				strLoaclCacheKeys = new String[cnt];// if partialDownload is
													// true.
				nLoaclCacheLengths = new int[cnt];
				LoaclCacheModifiedTimes = new long[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					modifiedTimes[i] = in.readLong();
					compress[i] = in.readBoolean();
					objStreams[i] = in.readBoolean();
					strLoaclCacheKeys[i] = in.readString();
					nLoaclCacheLengths[i] = in.readInt();
					LoaclCacheModifiedTimes[i] = in.readLong();
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", modifiedTimes[" + i + "]=" + modifiedTimes[i] + ", ");
					serviceParameter.append("isCompress[" + i + "]=" + compress[i] + ", isObjStreams[" + i + "]=" + objStreams[i] + ", ");
					serviceParameter.append("strLoaclCacheKeys[" + i + "]=" + strLoaclCacheKeys[i] + ", nLoaclCacheLengths[" + i + "]=" + nLoaclCacheLengths[i] + ", ");
					serviceParameter.append("LoaclCacheModifiedTimes[" + i + "]=" + LoaclCacheModifiedTimes[i] + ", ");
				}
				break;
			case IOZRepositoryItem.ACCESS_CHECKOUT_ITEM: // check out items
				cnt = readCount(in);
				itemIDs = new String[cnt];
				localCheckOutFolders = new String[cnt];
				localFileTimes = new long[cnt];
				compress = new boolean[cnt];
				checkOutComments = new String[cnt];

				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					localCheckOutFolders[i] = in.readString();
					localFileTimes[i] = in.readLong();
					compress[i] = in.readBoolean();
					// Only peers at or past this version send a per-item comment; older ones get
					// "" so fetchMessage never receives a null entry from this path.
					if (env.getCPYourVersion() >= 20101030) {
						checkOutComments[i] = in.readString();
					} else {
						checkOutComments[i] = "";
					}
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", localCheckOutFolders[" + i + "]=" + localCheckOutFolders[i] + ", ");
					serviceParameter.append("localFileTimes[" + i + "]=" + localFileTimes[i] + ", isCompress[" + i + "]=" + compress[i] + ", " + "checkOutCmt[" + i + "]=" + checkOutComments[i] + ", ");
				}
				break;
			case IOZRepositoryItem.ACCESS_CHECKIN_ITEM: // check in items
				cnt = readCount(in);
				itemIDs = new String[cnt];
				compress = new boolean[cnt];
				itemStreams = new InputStream[cnt];
				keepCheckOut = new boolean[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					compress[i] = in.readBoolean();
					if (compress[i]) {
						itemStreams[i] = StreamUtil.readZipItem(in);
					} else {
						itemStreams[i] = StreamUtil.readItem(in);
					}
					// The keep-checked-out flag follows the body, so the body must be fully
					// consumed before it can be read.
					keepCheckOut[i] = in.readBoolean();
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
					serviceParameter.append("keepCheckOut[" + i + "]=" + keepCheckOut[i] + ", ");
				}
				comment = in.readString();
				serviceParameter.append("comment=" + comment);
				break;
			case IOZRepositoryItem.ACCESS_UNDO_CHECKOUT_ITEM: // undo check out
				cnt = readCount(in);
				itemIDs = new String[cnt];
				replaces = new boolean[cnt];
				compress = new boolean[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					replaces[i] = in.readBoolean();
					compress[i] = in.readBoolean();
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isReplaces[" + i + "]=" + replaces[i] + ", ");
					serviceParameter.append("isCompress[" + i + "]=" + compress[i] + ", ");
				}
				break;
			case IOZRepositoryItem.ACCESS_IS_CHECKOUT_USER: // is check out user
				cnt = readCount(in);
				itemIDs = new String[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", ");
				}
				break;
			case IOZRepositoryItem.ACCESS_ADD_ITEM_DATA: // add items with created times
				cnt = readCount(in);
				itemNames = new String[cnt];
				itemDescs = new String[cnt];
				categoryIDs = new String[cnt];
				itemStreams = new InputStream[cnt];
				compress = new boolean[cnt];
				createdTimes = new long[cnt];
				for (int i = 0; i < cnt; i++) {
					itemNames[i] = decryptIfEncrypted(in.readString(), 1);
					itemDescs[i] = in.readString();
					categoryIDs[i] = in.readString();
					compress[i] = in.readBoolean();
					if (compress[i]) {
						itemStreams[i] = StreamUtil.readZipItem(in);
					} else {
						itemStreams[i] = StreamUtil.readItem(in);
					}
					// The created time comes after the body, unlike CREATE_ITEM, which has no such
					// field.
					createdTimes[i] = in.readLong();
					serviceParameter.append("iNames[" + i + "]=" + itemNames[i] + ", iDescs[" + i + "]=" + itemDescs[i] + ", ");
					serviceParameter.append("cIDs[" + i + "]=" + categoryIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
					serviceParameter.append("createdTimes[" + i + "]=" + createdTimes[i] + ",");
				}
				comment = in.readString();
				serviceParameter.append("comment=" + comment);
				break;
			// This type carries an item ID and a raw long time, stored in dateTime.
			case IOZRepositoryItem.ACCESS_SET_ITEM_SIZE: // set item date time
				itemID = decryptIfEncrypted(in.readString(), 1);
				dateTime = in.readLong();
				serviceParameter.append("iID=" + itemID + ", datetime=" + dateTime);
				break;
			case IOZRepositoryItem.ACCESS_WRITE_ITEM_CONTENTS: // check in items with created times
				cnt = readCount(in);
				itemIDs = new String[cnt];
				compress = new boolean[cnt];
				itemStreams = new InputStream[cnt];
				keepCheckOut = new boolean[cnt];
				createdTimes = new long[cnt];
				for (int i = 0; i < cnt; i++) {
					itemIDs[i] = decryptIfEncrypted(in.readString(), 1);
					compress[i] = in.readBoolean();
					if (compress[i]) {
						itemStreams[i] = StreamUtil.readZipItem(in);
					} else {
						itemStreams[i] = StreamUtil.readItem(in);
					}
					keepCheckOut[i] = in.readBoolean();
					createdTimes[i] = in.readLong();
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
					serviceParameter.append("keepCheckOut[" + i + "]=" + keepCheckOut[i] + ", createdTimes[" + i + "]=" + createdTimes[i] + ",");
				}
				comment = in.readString();
				serviceParameter.append("comment=" + comment);
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMINFO_LIST: // item info list
				// The category ID is used as sent, without decryption.
				categoryID = in.readString();
				recursive = in.readBoolean();
				serviceParameter.append("cID=" + categoryID + ", isRecursive=" + recursive);
			// GET_ITEMINFO_LIST runs on into default, which only breaks, so the effect is the same
			// as a break.
			default:
				break;
			}
		} catch (IOException e) {
			// Logged here, then rethrown so the caller sees the original failure.
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	/**
	 * Encodes class name, environment and type, then the fields of the current type in the order
	 * read expects. The count comes from itemNames or itemIDs, so that array must be non-null and
	 * every other array the type sends must be at least as long.
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			int cnt;
			switch (type) {
			case IOZRepositoryItem.ACCESS_CREATE_ITEM:
				// Creation is counted by names, since new items have no IDs yet.
				cnt = itemNames.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemNames[i]);
					out.writeString(itemDescs[i]);
					out.writeString(categoryIDs[i]);
					out.writeBoolean(compress[i]);
					if (compress[i]) {
						// Zipped or plain body according to the flag just written, mirroring the
						// reader read chooses.
						StreamUtil.writeZipItem(out, itemStreams[i]);
					} else {
						StreamUtil.writeItem(out, itemStreams[i]);
					}
				}
				out.writeString(comment);
				break;
			case IOZRepositoryItem.ACCESS_MODIFY_ITEM_NAME:
				out.writeString(itemID);
				out.writeString(itemName);
				out.writeString(comment);
				break;
			case IOZRepositoryItem.ACCESS_DELETE_ITEM:
				cnt = itemIDs.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
					out.writeBoolean(destroys[i]);
				}
				out.writeString(comment);
				break;
			case IOZRepositoryItem.ACCESS_UNDELETE_ITEM:
				cnt = itemIDs.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
				}
				out.writeString(comment);
				break;
			case IOZRepositoryItem.ACCESS_MODIFY_ITEM_DESC:
				out.writeString(itemID);
				out.writeString(itemDesc);
				break;
			case IOZRepositoryItem.ACCESS_HAS_THE_ITEM:
				out.writeString(itemID);
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMINFO:
				out.writeString(itemID);
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMS:
				cnt = itemIDs.length;

				out.writeInt(cnt);

				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
					out.writeBoolean(compress[i]);
					out.writeBoolean(objStreams[i]);
				}
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMS_AT:
				out.writeBoolean(this.partialItem);
				try {
					// The cut-off is sent as the decimal text of its long value; the catch falls
					// back to an empty string.
					out.writeString(String.valueOf(dateTime));
				} catch (Exception e) {
					out.writeString("");
				}
				cnt = itemIDs.length;
				out.writeInt(cnt);
				// The partial flag selects the same four-field or seven-field record that read
				// expects.
				if (!this.partialItem) {// if partialDownload is false.
					for (int i = 0; i < cnt; i++) {
						out.writeString(itemIDs[i]);
						out.writeLong(modifiedTimes[i]);
						out.writeBoolean(compress[i]);
						out.writeBoolean(objStreams[i]);
					}
					break;
				}
				for (int i = 0; i < cnt; i++) {// if partialDownload is true.
					out.writeString(itemIDs[i]);
					out.writeLong(modifiedTimes[i]);
					out.writeBoolean(compress[i]);
					out.writeBoolean(objStreams[i]);
					out.writeString(strLoaclCacheKeys[i]);
					out.writeInt(nLoaclCacheLengths[i]);
					out.writeLong(LoaclCacheModifiedTimes[i]);
				}
				break;
			case IOZRepositoryItem.ACCESS_CHECKOUT_ITEM:
				cnt = itemIDs.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
					out.writeString(localCheckOutFolders[i]);
					out.writeLong(localFileTimes[i]);
					out.writeBoolean(compress[i]);
					// Same version gate as read; a null comment array or entry is sent as "" so
					// the field count per item stays fixed.
					if (env.getCPYourVersion() >= 20101030) {
						if (checkOutComments != null && checkOutComments[i] != null) {
							out.writeString(checkOutComments[i]);
						} else {
							out.writeString("");
						}
					}
				}
				break;
			case IOZRepositoryItem.ACCESS_CHECKIN_ITEM:
				cnt = itemIDs.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
					out.writeBoolean(compress[i]);
					if (compress[i]) {
						StreamUtil.writeZipItem(out, itemStreams[i]);
					} else {
						StreamUtil.writeItem(out, itemStreams[i]);
					}
					out.writeBoolean(keepCheckOut[i]);
				}
				out.writeString(comment);
				break;
			case IOZRepositoryItem.ACCESS_UNDO_CHECKOUT_ITEM:
				cnt = itemIDs.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
					out.writeBoolean(replaces[i]);
					out.writeBoolean(compress[i]);
				}
				break;
			case IOZRepositoryItem.ACCESS_IS_CHECKOUT_USER:
				cnt = itemIDs.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
				}
				break;
			case IOZRepositoryItem.ACCESS_ADD_ITEM_DATA:
				cnt = itemNames.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemNames[i]);
					out.writeString(itemDescs[i]);
					out.writeString(categoryIDs[i]);
					out.writeBoolean(compress[i]);
					if (compress[i]) {
						StreamUtil.writeZipItem(out, itemStreams[i]);
					} else {
						StreamUtil.writeItem(out, itemStreams[i]);
					}
					out.writeLong(createdTimes[i]);
				}
				out.writeString(comment);
				break;
			case IOZRepositoryItem.ACCESS_SET_ITEM_SIZE:
				out.writeString(itemID);
				// Sent as a raw long, matching read for this type.
				out.writeLong(dateTime);
				break;
			case IOZRepositoryItem.ACCESS_WRITE_ITEM_CONTENTS:
				cnt = itemIDs.length;
				out.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					out.writeString(itemIDs[i]);
					out.writeBoolean(compress[i]);
					if (compress[i]) {
						StreamUtil.writeZipItem(out, itemStreams[i]);
					} else {
						StreamUtil.writeItem(out, itemStreams[i]);
					}
					out.writeBoolean(keepCheckOut[i]);
					out.writeLong(createdTimes[i]);
				}
				out.writeString(comment);
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMINFO_LIST:
				out.writeString(categoryID);
				// Runs on into default, which only breaks.
				out.writeBoolean(recursive);
			default:
				break;
			}
			// Flushes buffered output once the whole message has been written.
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * With USL, check the command to be executed.
	 * 
	 * @throws OZCPException
	 */
	private void checkUSLAccess() throws OZCPException {
		// Nothing is checked unless USL is enabled. For batch requests only the first entry of
		// itemIDs decides; for single-item requests itemID is used. An empty itemIDs array would
		// fail at index 0 before any check is made.
		if (ResourceManager.getInstance().getUSLManager().isUseUSL()) {
			if (itemIDs != null) {
				// Index 0 of the split path is used as the category and index 1 as the item; an
				// empty category is treated as the root "/".
				String[] split = oz.util.PathUtils.splitPath(itemIDs[0]);
				// Check correctness of this category
				if (StringUtil2.isNullOrEmpty(split[0])) {
					split[0] = "/";
				}

				String uslInfo = ResourceManager.getInstance().getUSLManager().getServerUSL(split[1], split[0]);
				// A non-empty USL setting for the item means the client must send a USL request; a
				// plain request is refused with 11101003.
				if (uslInfo != null && !uslInfo.equals("") && !isUSLRequest()) {
					throw new OZCPException(11101003,
							"Security violation: category [" + split[0] + "] and item [" + split[1] + "]"
									+ " has been enabled USL. " + "But Client does not do USL enabled request.");
				}
			}
			else if (itemID != null) {
				// Overwrites this.categoryID with the category part of the path, so the USL check
				// below and the later dispatch in fetchMessage see that value. The full itemID,
				// not the item part, is passed to getServerUSL.
				String[] split = oz.util.PathUtils.splitPath(itemID);
				// Define Category
				this.categoryID = split[0];
				String uslInfo = ResourceManager.getInstance().getUSLManager().getServerUSL(this.itemID, this.categoryID);
				if (uslInfo != null && !uslInfo.equals("") && !isUSLRequest()) {
					throw new OZCPException(11101003,
							"Security violation: category [" + this.categoryID + "] and item [" + this.itemID + "]"
									+ " has been enabled USL. " + "But Client does not do USL enabled request.");
				}
			}
			
			// Set to "" first so the catch message below has values even when the failure comes
			// before they are assigned.
			String sCategoryID = "";
			String sItemID = "";
			//Usl 서버가 null이라면 새로 생성하기 위해
			try {
				// With no USL server attached yet, one is created by reflection from the class
				// name that getServerUSL returns for the first ID with an empty category. It is
				// given this request's HTTP request and an empty client IP before being stored.
				if(this.getUSL() == null) {
					Class cls = Class.forName(ResourceManager.getInstance().getUSLManager().getServerUSL(itemIDs != null ? itemIDs[0] : itemID, ""));
					OZUSLServer uslServer = (OZUSLServer)cls.newInstance();
					uslServer.setHttpRequest(this.getHttpRequest());
					uslServer.setClientIP("");
					this.setUSL(uslServer);					
				}
				
				// The single fields are checked when both arrays are null; otherwise the first
				// entry of each array is checked, with "" for an array that is null.
				if (itemIDs == null && categoryIDs == null) {
					sCategoryID = (categoryID == null ? "" : categoryID);
					sItemID = (itemID == null ? "" : itemID);
				} else {
					sCategoryID = (categoryIDs == null ? "" : categoryIDs[0]); // Check
																				// only
																				// the
																				// first
					sItemID = (itemIDs == null ? "" : itemIDs[0]); // Check only
																	// the first
				}
						
				// A non-empty result from check is a refusal reason and is added to the violation
				// message.
				String result = this.getUSL().check(sCategoryID, sItemID);
				if(!StringUtil2.isNullOrEmpty(result)) {
					throw new OZCPException(11101003,
											"Security violation: category [" + sCategoryID + "] and item [" + sItemID + "] has been enabled USL. " + result);
				}
			} catch (Exception e) {
				throw new OZCPException(11101003,
						  "Security violation: category [" + sCategoryID + "] and item [" + sItemID + "] has been enabled USL. " + e.getMessage());	
			}
		}
	}

	/**
	 * Supply services according to Message
	 * 
	 * @param out
	 *            stream the response is written to
	 * @throws OZCPException
	 */
	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
		// The USL check runs before the adapter is fetched, so a refused request never reaches the
		// repository. IOException becomes 10901000, OZRepositoryException keeps its own code, and
		// an OZCPException raised by a branch passes through unchanged.
		try {
			cat.debug("Reading Message is successfully completed");

			checkUSLAccess();

			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();


			IOZRepositoryItem iozItem = adapter.getOZRepository().getRepositoryItem();
			
			OZRepositoryResponseItem response = new OZRepositoryResponseItem();
			// errorCode is assigned only in batch branches. errorMsg stays null for single-item
			// branches, which leads to plain success below.
			int errorCode[];
			String errorMsg[] = null;

			if (cat.isDebugEnabled()) {
				cat.debug(getTaskID() + "Function Type ["
						+ SecurityPolicy.getInstance().findConstantName(IOZRepositoryItem.class, getType()) + "]");
			}
			// The response gets the type and environment before dispatch, so even a type with no
			// branch writes a valid header.
			response.setType(getType());
			this.translateEnv(response.getEnvironment());

			switch (getType()) {
			case IOZRepositoryItem.ACCESS_CREATE_ITEM:
				// Error arrays are sized to the item count so the repository can fill one slot per
				// item.
				errorCode = new int[itemNames.length];
				errorMsg = new String[itemNames.length];
				IOZRepositoryCategory iRepCategory = null;

				// A failed category adapter lookup counts as no category adapter, so creation
				// falls back to the item-level call, which takes no categoryIDs.
				try {
					iRepCategory = adapter.getOZRepositoryCategory();
				} catch (Exception e) {
					iRepCategory = null;
				}

				if (iRepCategory != null) {
					// Bit 0x8000 of the category access type selects the CategoryAdapter overload
					// that also takes the client IP; otherwise the interface method is used.
					if ((iRepCategory.getAccessTypeCategory() & 0x8000) == 0x8000) {
						response.setItemIDs(((CategoryAdapter) iRepCategory).createItemInCategory(sID, itemNames, itemDescs, categoryIDs, itemStreams, comment, errorCode, errorMsg, getClientIP()));
					} else {
						response.setItemIDs(iRepCategory.createItemInCategory(sID, itemNames, itemDescs, categoryIDs, itemStreams, comment, errorCode, errorMsg));
					}
				} else if ((iozItem.getAccessTypeItem() & 1) == 1) {
					response.setItemIDs(((ItemAdapter) iozItem).createItem(sID, itemNames, itemDescs, itemStreams, comment, errorCode, errorMsg, getClientIP()));
				} else {
					response.setItemIDs(iozItem.createItem(sID, itemNames, itemDescs, itemStreams, comment, errorCode, errorMsg));
				}

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				break;
			case IOZRepositoryItem.ACCESS_HAS_THE_ITEM:
				boolean hasTheItem = false;
				IOZRepositoryCategory iRepCategory2 = null;
				try {
					iRepCategory2 = adapter.getOZRepositoryCategory();
				} catch (Exception e) {
					iRepCategory2 = null;
				}

				// Existence is checked through the category adapter when one is available,
				// otherwise through the item repository.
				if (iRepCategory2 != null) {
					hasTheItem = iRepCategory2.hasTheItemInCategory(sID, itemID);
				} else {
					hasTheItem = iozItem.hasTheItem(sID, itemID);
				}

				response.setExists(hasTheItem);
				break;
			case IOZRepositoryItem.ACCESS_MODIFY_ITEM_NAME:
				// Bit 2 selects the IP-aware rename.
				if ((iozItem.getAccessTypeItem() & 2) == 2) {
					response.setItemID(((ItemAdapter) iozItem).modifyItemName(sID, itemID, itemName, comment, getClientIP()));
				} else {
					response.setItemID(iozItem.modifyItemName(sID, itemID, itemName, comment));
				}
				break;
			case IOZRepositoryItem.ACCESS_DELETE_ITEM:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];

				// Bit 4 selects the IP-aware delete; destroys is passed along, one flag per ID.
				if ((iozItem.getAccessTypeItem() & 4) == 4) {
					response.setSuccessables(((ItemAdapter) iozItem).deleteItem(sID, itemIDs, destroys, comment, errorCode, errorMsg, getClientIP()));
				} else {
					response.setSuccessables(iozItem.deleteItem(sID, itemIDs, destroys, comment, errorCode, errorMsg));
				}

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				break;
			case IOZRepositoryItem.ACCESS_UNDELETE_ITEM:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];

				// Undelete has a single path here, with no capability bit or client IP.
				response.setSuccessables(iozItem.unDeleteItem(sID, itemIDs, comment, errorCode, errorMsg));

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				break;
			case IOZRepositoryItem.ACCESS_MODIFY_ITEM_DESC:
				response.setSuccessable(iozItem.modifyItemDesc(sID, itemID, itemDesc));
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMS:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];
				// GET_ITEMS always starts from a fresh array of zeros, one per ID, since read does
				// not set modifiedTimes for this type.
				modifiedTimes = new long[itemIDs.length];
				Arrays.fill(modifiedTimes, 0);

				// The viewer type from the environment goes to the adapter along with the per-item
				// compress and object-stream flags.
				response.setItemStreams(adapter.getItems(sID, itemIDs, compress, objStreams, modifiedTimes, errorCode, errorMsg, env.getViewerType()));

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				// The request's flags are echoed back in the response alongside the streams.
				response.setCompress(compress);
				response.setObjStreams(objStreams);
				break;
			case IOZRepositoryItem.ACCESS_ADD_ITEM_DATA:
				errorCode = new int[itemNames.length];
				errorMsg = new String[itemNames.length];

				// read always allocates createdTimes for this type; a null array arises only when
				// fields were set by hand, and it becomes zeros per item.
				if (createdTimes == null) {
					createdTimes = new long[itemNames.length];
				}

				IOZRepositoryCategory iRepCategory3 = null;
				try {
					iRepCategory3 = adapter.getOZRepositoryCategory();
				} catch (Exception e) {
					iRepCategory3 = null;
				}
				// Unlike CREATE_ITEM there is no fallback to the interface method: lacking bit
				// 0x8000 on the category or bit 0x2000 on the item, the request fails with
				// 10611001.
				if (iRepCategory3 != null) {
					if ((iRepCategory3.getAccessTypeCategory() & 0x8000) == 0x8000) {
						response.setItemIDs(((CategoryAdapter) iRepCategory3).createItemInCategory(sID, itemNames, itemDescs, categoryIDs, itemStreams, comment, createdTimes, errorCode, errorMsg));
					} else {
						throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
					}
				} else if ((iozItem.getAccessTypeItem() & 0x2000) == 0x2000) {
					response.setItemIDs(((ItemAdapter) iozItem).createItem(sID, itemNames, itemDescs, itemStreams, comment, createdTimes, errorCode, errorMsg));
				} else {
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				break;
			case IOZRepositoryItem.ACCESS_CHECKOUT_ITEM:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];

				// Checkout has no capability check; compress is echoed back.
				response.setItemStreams(iozItem.checkOutItem(sID, itemIDs, localCheckOutFolders, this.localFileTimes, checkOutComments, errorCode, errorMsg));

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				response.setCompress(compress);
				break;
			case IOZRepositoryItem.ACCESS_CHECKIN_ITEM:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];

				// Bit 0x400 selects the IP-aware check-in.
				if ((iozItem.getAccessTypeItem() & 0x400) == 0x400) {
					response.setSuccessables(((ItemAdapter) iozItem).checkInItem(sID, itemIDs, itemStreams, comment, keepCheckOut, errorCode, errorMsg, getClientIP()));
				} else {
					response.setSuccessables(iozItem.checkInItem(sID, itemIDs, itemStreams, comment, keepCheckOut, errorCode, errorMsg));
				}

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				break;
			case IOZRepositoryItem.ACCESS_UNDO_CHECKOUT_ITEM:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];

				// The replace flags and compress flags are echoed back with the returned streams.
				response.setItemStreams(iozItem.undoCheckOutItem(sID, itemIDs, replaces, errorCode, errorMsg));

				response.setIsReplaces(replaces);
				response.setCompress(compress);
				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				break;
			case IOZRepositoryItem.ACCESS_IS_CHECKOUT_USER:
				response.setSuccessables(iozItem.isCheckOutUser(sID, itemIDs));
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMINFO:
				// The returned info is wrapped in OZItemInfoImpl before being put in the response.
				response.setItemInfoImpl(new OZItemInfoImpl(iozItem.getItemInfo(sID, itemID)));
				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMS_AT:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];

				// This overload also takes the dateTime cut-off; the modifiedTimes array from read
				// is passed in and later copied into the response.
				response.setItemStreams(adapter.getItems(sID, itemIDs, compress, objStreams, modifiedTimes, errorCode, errorMsg, dateTime, env.getViewerType()));

				response.setItemIDs(itemIDs);
				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				response.setModifiedTimes(modifiedTimes);
				response.setCompress(compress);
				response.setObjStreams(objStreams);
				response.setIsPartialItem(this.partialItem);

				// For each item with a non-zero cached length, the length is reset to 0 when the
				// item's modified time differs from the cache's. For example, length 500 with
				// cache time 100 and item time 200 becomes 0, equal times keep 500, and a length
				// of 0 stays 0.
				if (this.partialItem) {
					// Change nLoaclCacheLengths, if local cache lengths list is
					// different with item sources.
					for (int i = 0; i < itemIDs.length; i++) {
						if (nLoaclCacheLengths[i] != 0 && modifiedTimes[i] != LoaclCacheModifiedTimes[i]) {
							nLoaclCacheLengths[i] = 0;
						}
					}

					response.setLoaclCacheKeys(strLoaclCacheKeys);
					response.setLoaclCacheLengths(nLoaclCacheLengths);
				}

				// When the cache framework's server bind is active and cache ID vectors exist,
				// item infos for these IDs are inserted at the front of the first vector and the
				// array is stored back.
				if(ResourceManager.getInstance().getCacheFramworkManager().isServerBindActive() && this.getCacheItemIDs() != null) {
					Vector[] vRC = this.getCacheItemIDs();
					vRC[0].add(0, adapter.getItemInfos(sID, itemIDs));
					this.setCacheItemIDs(vRC);
				}
				
				break;
			case IOZRepositoryItem.ACCESS_WRITE_ITEM_CONTENTS:
				errorCode = new int[itemIDs.length];
				errorMsg = new String[itemIDs.length];

				// Bit 0x8000 of the item access type is required; there is no fallback.
				if ((iozItem.getAccessTypeItem() & 0x8000) == 0x8000) {
					response.setSuccessables(((ItemAdapter) iozItem).checkInItem(sID, itemIDs, itemStreams, comment, keepCheckOut, createdTimes, errorCode, errorMsg));
				} else {
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}

				response.setErrorCode(errorCode);
				response.setErrorMsg(errorMsg);
				break;
			case IOZRepositoryItem.ACCESS_SET_ITEM_SIZE:
				// Bit 0x4000 is required to set the update time; there is no fallback.
				if ((iozItem.getAccessTypeItem() & 0x4000) == 0x4000) {
					response.setSuccessable(((ItemAdapter) iozItem).setItemUpdateTime(sID, itemID, dateTime));
				} else {
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}

				break;
			case IOZRepositoryItem.ACCESS_GET_ITEMINFO_LIST:
				// Bit 0x10000 is required for the info list; the result is wrapped in
				// OZItemInfoListImpl.
				if ((iozItem.getAccessTypeItem() & 0x10000) == 0x10000) {
					response.setItemInfoList(new OZItemInfoListImpl(((ItemAdapter) iozItem).getItemInfoList(sID, categoryID, recursive)));
				} else {
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
			// Any other type adds nothing to the response beyond type and environment.
			default:
			}

			// Log the error information
			if (errorMsg != null) {
				StringBuffer errorMsgTotal = new StringBuffer();
				StringBuffer errorMsgLogTotal = new StringBuffer();
				for (int i = 0; i < errorMsg.length; i++) {
					String eMsg = "";
					if (errorMsg[i] != null) {
						// "//" splits a message into a client part and a log-only detail:
						// "Denied//trace" gives "Denied" to the client and "trace" to the log. A
						// message starting with "//" has position 0, which is not above 0, so it
						// is kept whole.
						int nGroupPos = errorMsg[i].indexOf("//");
						if (nGroupPos > 0) {
							eMsg = errorMsg[i].substring(0, nGroupPos);
							errorMsgLogTotal.append(errorMsg[i].substring(nGroupPos + 2, errorMsg[i].length()));
							errorMsgLogTotal.append("\n\n");
						} else {
							eMsg = errorMsg[i];
						}
						errorMsgTotal.append(eMsg);
						errorMsgTotal.append("\n\n");
						// The entry is replaced in place with its client part.
						errorMsg[i] =  eMsg;
					}
				}

				// Any non-null message marks the service failed with 10601000, with the client
				// parts and log parts each joined by blank lines. If every entry is null, the
				// service is OK.
				if (errorMsgTotal.length() > 0) {
					setServiceFail(10601000, errorMsgTotal.toString(), errorMsgLogTotal.toString());
				} else {
					setServiceOK();
				}
			} else {
				setServiceOK();
			}

			// Written last, after the service status has been set.
			response.write(out);
		} catch (IOException e) {
			cat.error("IOException occured during fetching", e);
			throw new OZCPException(10901000, e
					.getMessage());
		}catch(OZRepositoryException e){
			cat.error("OZRepositoryException occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e
					.getMessage());
		}
	}

	/**
	 * Reads an item count and rejects negatives; zero is allowed and yields empty arrays.
	 */
	private static int readCount(OZDataInputStream in) throws IOException {
		int cnt = in.readInt();
		if (cnt < 0) {
			throw new IOException("Invalid item count: " + cnt);
		}
		return cnt;
	}

	/**
	 * The prefix is matched case-insensitively starting at offset, so the characters before offset
	 * are not inspected. The UTF-8 prefix is tested first because it begins with the shorter one,
	 * which would otherwise match and leave "[utf-8]." in the ciphertext. Strings without the
	 * prefix come back unchanged.
	 */
	private String decryptIfEncrypted(String s, int offset) {
		if (s.toLowerCase().startsWith("[encryptedforserver].", offset)) {
			if (s.toLowerCase().startsWith("[encryptedforserver].[utf-8].", offset)) {
				// With offset 1 and the 29-character UTF-8 prefix, the ciphertext starts at index
				// 30; the true argument selects ParamCipher's UTF-8 decoding.
				return ParamCipher.decrypt(s.substring("[encryptedforserver].[utf-8].".length() + offset), true);
			} else {
				// With offset 1 and the 21-character plain prefix, the ciphertext starts at index
				// 22.
				return ParamCipher.decrypt(s.substring("[encryptedforserver].".length() + offset));
			}
		} else {
			return s;
		}
	}
}
