package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire format of the item requests (register, delete, get, rename, check in, ...): class name,
 * environment, type int, then the fields of the type in the order that OZRepositoryRequestItem
 * reads them. An item body goes as an int byte count and the bytes, gzipped from client version
 * 20060526 on. The local-cache types 401 to 405 are sent by the viewer, not through this class.
 */
public class OZRepositoryRequestItemCM extends OZCPRequestAbstract implements OZRepositoryConst {

	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryRequestItem");

	protected String itemName;
	protected int itemType;
	protected String itemDescription;
	/**
	 * -1 until set. Types that send this field send -1 if it was never set.
	 */
	protected int itemId = -1;
	protected int categoryId = -1;
	protected String categoryName;
	protected int userId = -1;
	/**
	 * The time is 0 unless set, and it is sent only for some types, and only when the peer's
	 * version is high enough.
	 */
	protected long modifiedTime;
	protected boolean compressedItem;
	protected InputStream inputStream;

	protected String[] itemNames;
	protected int[] itemTypes;
	protected String[] categoryNames;
	protected String[] groupNames;
	protected boolean[] compressedItems;
	protected long[] modifiedTimes;
	protected int[] itemIds;

	/**
	 * The local cache keys are neither written nor read by this class.
	 */
	protected String strLoaclCacheKey;
	protected String[] strLoaclCacheKeys;

	public OZRepositoryRequestItemCM() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestItem");
	}

	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }

	public int getItemType() { return itemType; }
	public void setItemType(int itemType) { this.itemType = itemType; }

	public String getItemDescription() { return itemDescription; }
	public void setItemDescription(String itemDescription) { this.itemDescription = itemDescription; }

	public int getItemId() { return itemId; }
	public void setItemId(int itemId) { this.itemId = itemId; }

	public int getCategoryId() { return categoryId; }
	public void setCategoryId(int categoryId) { this.categoryId = categoryId; }

	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String categoryName) { this.categoryName = categoryName; }

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }

	public long getModifiedTime() { return modifiedTime; }
	public void setModifiedTime(long modifiedTime) { this.modifiedTime = modifiedTime; }

	public boolean getCompressedItem() { return compressedItem; }
	public void setCompressedItem(boolean compressedItem) { this.compressedItem = compressedItem; }

	public InputStream getInputStream() { return inputStream; }
	public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }

	public String[] getItemNames() { return itemNames; }
	public void setItemNames(String[] itemNames) { this.itemNames = itemNames; }

	public void setItemTypes(int[] itemTypes) { this.itemTypes = itemTypes; }

	public String[] getCategoryNames() { return categoryNames; }
	public void setCategoryNames(String[] categoryNames) { this.categoryNames = categoryNames; }

	public void setCompressedItems(boolean[] compressedItems) { this.compressedItems = compressedItems; }

	public long[] getModifiedTimes() { return modifiedTimes; }
	public void setModifiedTimes(long[] modifiedTimes) { this.modifiedTimes = modifiedTimes; }

	public void setItemIds(int[] itemIds) { this.itemIds = itemIds; }

	public String getLoaclCacheKey() { return strLoaclCacheKey; }
	public void setLoaclCacheKey(String key) { this.strLoaclCacheKey = key; }

	public String[] getLoaclCacheKeys() { return strLoaclCacheKeys; }
	public void setLoaclCacheKeys(String[] keys) { this.strLoaclCacheKeys = keys; }

	/** Whether the item body goes gzipped, as the server expects from this client version on. */
	private boolean zippedBody() {
		// The version comes from the environment, which read() fills before any body is read. Both
		// ends therefore decide the body format from the same value.
		return env.getCPYourVersion() >= 20060526;
	}

	private void writeBody(OZDataOutputStream out) throws IOException {
		if (zippedBody()) StreamUtil.writeZipItem(out, inputStream);
		else StreamUtil.writeItem(out, inputStream);
	}

	private void readBody(OZDataInputStream in) throws IOException {
		if (zippedBody()) inputStream = StreamUtil.readZipItem(in);
		else inputStream = StreamUtil.readItem(in);
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			// The version is taken from the environment just written, so the reader sees the same
			// value and skips the same optional fields.
			int version = env.getCPYourVersion();
			switch (type) {
			case 120:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeString(itemDescription);
				out.writeInt(categoryId);
				writeBody(out);
				break;
			case 121:
			case 146:
				out.writeInt(itemId);
				break;
			case 122:
				out.writeInt(itemId);
				out.writeInt(categoryId);
				// Below the threshold no long is written, and read() reads none either.
				if (version >= 20040715) out.writeLong(modifiedTime);
				break;
			case 141:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeInt(categoryId);
				break;
			case 142:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeString(categoryName);
				// 142 uses a different threshold from 122, 147 and 196.
				if (version >= 20040909) out.writeLong(modifiedTime);
				break;
			case 145:
				out.writeInt(itemId);
				out.writeString(itemName);
				break;
			case 147:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeString(categoryName);
				if (version >= 20040715) out.writeLong(modifiedTime);
				break;
			case 162:
				out.writeInt(itemId);
				writeBody(out);
				break;
			case 174:
			case 180:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeString(categoryName);
				break;
			case 178:
				out.writeString(itemName);
				out.writeString(categoryName);
				break;
			case 181:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeString(categoryName);
				writeBody(out);
				break;
			case 183:
				out.writeInt(itemId);
				out.writeString(itemDescription);
				break;
			case 186:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeString(itemDescription);
				out.writeString(categoryName);
				writeBody(out);
				break;
			case 187:
				// Below the threshold nothing follows the type for 187.
				if (version >= 20041025) {
					writeStrings(out, itemNames);
					writeInts(out, itemTypes);
					writeStrings(out, categoryNames);
					// unset flags and times: items not compressed, no cached copy to compare
					int n = itemNames == null ? 0 : itemNames.length;
					// With 3 names and no flags set, this writes the count 3 followed by three
					// false values.
					writeBooleans(out, compressedItems != null ? compressedItems : new boolean[n]);
					writeLongs(out, modifiedTimes != null ? modifiedTimes : new long[n]);
				}
				break;
			case 196:
				out.writeString(itemName);
				out.writeInt(itemType);
				out.writeString(categoryName);
				out.writeBoolean(compressedItem);
				if (version >= 20040715) out.writeLong(modifiedTime);
				break;
			case 300:
				writeInts(out, itemIds);
				out.writeInt(userId);
				out.writeInt(categoryId);
				break;
			case 301:
				out.writeInt(categoryId);
				out.writeInt(itemId);
				break;
			case 309:
			case 310:
				out.writeInt(itemId);
				out.writeInt(userId);
				break;
			case 400:
				// 400 uses the 187 layout without the compression flags, under its own threshold.
				if (version >= 20041026) {
					writeStrings(out, itemNames);
					writeInts(out, itemTypes);
					writeStrings(out, categoryNames);
					writeLongs(out, modifiedTimes != null ? modifiedTimes
							: new long[itemNames == null ? 0 : itemNames.length]);
				}
				break;
			case 19061906:
				out.writeString(categoryName);
				// For this type the body is always sent plain, whatever the version.
				StreamUtil.writeItem(out, inputStream);
				break;
			default:
				break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * Fields that the type does not carry keep their earlier values. The fields are assigned
	 * directly rather than through the setters.
	 */
	public void read(OZDataInputStream in) throws IOException {
		try {
			// The environment must be read before the version checks below, because it is what
			// supplies the version.
			env.read(in);
			setType(in.readInt());
			int version = env.getCPYourVersion();
			switch (type) {
			case 120:
				itemName = in.readString();
				itemType = in.readInt();
				itemDescription = in.readString();
				categoryId = in.readInt();
				readBody(in);
				break;
			case 121:
			case 146:
				itemId = in.readInt();
				break;
			case 122:
				itemId = in.readInt();
				categoryId = in.readInt();
				if (version >= 20040715) modifiedTime = in.readLong();
				break;
			case 141:
				itemName = in.readString();
				itemType = in.readInt();
				categoryId = in.readInt();
				break;
			case 142:
				itemName = in.readString();
				itemType = in.readInt();
				categoryName = in.readString();
				if (version >= 20040909) modifiedTime = in.readLong();
				break;
			case 145:
				itemId = in.readInt();
				itemName = in.readString();
				break;
			case 147:
				itemName = in.readString();
				itemType = in.readInt();
				categoryName = in.readString();
				if (version >= 20040715) modifiedTime = in.readLong();
				break;
			case 162:
				itemId = in.readInt();
				readBody(in);
				break;
			case 174:
			case 180:
				itemName = in.readString();
				itemType = in.readInt();
				categoryName = in.readString();
				break;
			case 178:
				itemName = in.readString();
				categoryName = in.readString();
				break;
			case 181:
				itemName = in.readString();
				itemType = in.readInt();
				categoryName = in.readString();
				readBody(in);
				break;
			case 183:
				itemId = in.readInt();
				itemDescription = in.readString();
				break;
			case 186:
				itemName = in.readString();
				itemType = in.readInt();
				itemDescription = in.readString();
				categoryName = in.readString();
				readBody(in);
				break;
			case 187:
				// Below the threshold the arrays stay as they were, null on a fresh instance.
				if (version >= 20041025) {
					itemNames = readStrings(in);
					itemTypes = readInts(in);
					categoryNames = readStrings(in);
					// No group names are sent, so they are set to an empty array, not left null.
					groupNames = new String[0];
					compressedItems = readBooleans(in);
					modifiedTimes = readLongs(in);
				}
				break;
			case 196:
				itemName = in.readString();
				itemType = in.readInt();
				categoryName = in.readString();
				compressedItem = in.readBoolean();
				if (version >= 20040715) modifiedTime = in.readLong();
				break;
			case 300:
				itemIds = readInts(in);
				userId = in.readInt();
				categoryId = in.readInt();
				break;
			case 301:
				categoryId = in.readInt();
				itemId = in.readInt();
				break;
			case 309:
			case 310:
				itemId = in.readInt();
				userId = in.readInt();
				break;
			case 400:
				if (version >= 20041026) {
					itemNames = readStrings(in);
					itemTypes = readInts(in);
					categoryNames = readStrings(in);
					modifiedTimes = readLongs(in);
				}
				break;
			case 19061906:
				categoryName = in.readString();
				// This plain read matches the write above, whatever the version.
				inputStream = StreamUtil.readItem(in);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	/**
	 * A null array is sent as count 0 and comes back as an empty array, not null.
	 */
	private static void writeStrings(OZDataOutputStream out, String[] values) throws IOException {
		int n = values == null ? 0 : values.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) out.writeString(values[i]);
	}

	private static void writeInts(OZDataOutputStream out, int[] values) throws IOException {
		int n = values == null ? 0 : values.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) out.writeInt(values[i]);
	}

	private static void writeBooleans(OZDataOutputStream out, boolean[] values) throws IOException {
		// There is no null check here. Both callers pass a substitute array when the field is
		// null.
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) out.writeBoolean(values[i]);
	}

	private static void writeLongs(OZDataOutputStream out, long[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) out.writeLong(values[i]);
	}

	private static String[] readStrings(OZDataInputStream in) throws IOException {
		// The count comes straight from the stream. A negative count throws
		// NegativeArraySizeException, which is not an IOException and so is not caught in read().
		String[] values = new String[in.readInt()];
		for (int i = 0; i < values.length; i++) values[i] = in.readString();
		return values;
	}

	private static int[] readInts(OZDataInputStream in) throws IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) values[i] = in.readInt();
		return values;
	}

	private static boolean[] readBooleans(OZDataInputStream in) throws IOException {
		boolean[] values = new boolean[in.readInt()];
		for (int i = 0; i < values.length; i++) values[i] = in.readBoolean();
		return values;
	}

	private static long[] readLongs(OZDataInputStream in) throws IOException {
		long[] values = new long[in.readInt()];
		for (int i = 0; i < values.length; i++) values[i] = in.readLong();
		return values;
	}
}
