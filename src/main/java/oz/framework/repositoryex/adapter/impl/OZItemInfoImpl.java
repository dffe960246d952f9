/*
 * Holds one repository item's metadata (IDs, names, timestamps, check-out state, permission bits
 * and a size) and moves it between three forms. It can be filled from another IOZItemInfo, from a
 * RepositoryItemImpl, or from a stream. write and read use the same OZAttributeList keys, so an
 * object written by one instance can be read back into another. getItemType maps the item name's
 * extension to one of the numeric type codes declared at the top of the class.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.ItemCategoryEntry;
import oz.framework.repository.RepositoryItemImpl;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.util.OZAttributeList;
import oz.util.PathUtils;
import oz.util.StringUtil2;

public class OZItemInfoImpl implements IOZCPable, IOZItemInfo {
	/**
	 * Several of these codes share a value: OZA_FILE and PRJ_FILE are both 20000; SDM_FILE,
	 * OZC_FILE and USDM_FILE are all 20002; OZD_FILE and OZS_FILE are both 20004. A comparison
	 * against one of them therefore also matches the others with the same value.
	 */
	public final static int ODI_FILE = 10000; // 폴더폼
	public final static int OZA_FILE = 20000; // 문서폼 여러장
	public final static int PRJ_FILE = 20000; // 문서폼 여러장
	public final static int OZR_FILE = 20001; // 문서폼 한장
	public final static int SDM_FILE = 20002; // 문서폼 여러장
	public final static int OZC_FILE = 20002; // 문서폼 여러장
	public final static int OZF_FILE = 20003; // 영수증 스캔 이미지 포함 문서폼
	public final static int USDM_FILE = 20002; // 문서폼 여러장
	public final static int OZD_FILE = 20004; // OZ설계문서
	public final static int OZS_FILE = 20004; // OZ태그문서작성용 폼템플릿
	public final static int IMG_FILE = 30001; // 화면 이미지
	public final static int BMP_FILE = 30002; // 이미지 비트
	public final static int DEFAULT_FILE = 40000; // 기타 파일들
	/**
	 * Every field below except perm and size is carried by read and write under a fixed attribute
	 * key.
	 */
	private String itemID;
	private String itemName;
	private String categoryID;
	private String categoryName;
	private long updateTime;
	private String desc;
	private String comment;
	private String createUserID;
	private String createUserName;
	private String checkOutUser;
	private String checkOutLocalPath;
	private boolean checkOut;
	private boolean deletable;
	
	public OZItemInfoImpl() {}

	/**
	 * Copies each interface value, including perm. size is not part of IOZItemInfo, so it stays at
	 * 0 in the copy.
	 */
	public OZItemInfoImpl(IOZItemInfo itemInfo) {
		setItemID(itemInfo.getItemID());
		setItemName(itemInfo.getItemName());
		setCategoryID(itemInfo.getCategoryID());
		setCategoryName(itemInfo.getCategoryName());
		setUpdateTime(itemInfo.getUpdateTime());
		setDesc(itemInfo.getDesc());
		setComment(itemInfo.getComment());
		setCreateUserID(itemInfo.getCreateUserID());
		setCreateUserName(itemInfo.getCreateUserName());
		setCheckOutUser(itemInfo.getCheckOutUser());
		setCheckOutLocalPath(itemInfo.getCheckOutLocalPath());
		setCheckOut(itemInfo.isCheckOut());
		setDeletable(itemInfo.isDeletable());
		setPerm(itemInfo.getPerm());
	}

	/**
	 * The item id is a number in the repository and is turned into its decimal text, for example
	 * 42 becomes "42".
	 */
	public OZItemInfoImpl(RepositoryItemImpl item) {
		setItemID(item.getItemId() + "");
		setItemName(item.getItemName());

		// Each category entry overwrites the previous one, so the last entry in the list wins.
		// With an empty list, categoryID and categoryName stay null.
		Vector categoryList = item.getCategoryList();
		for (int sz = 1; sz <= categoryList.size(); sz++) {
			ItemCategoryEntry entry = (ItemCategoryEntry) categoryList.elementAt(sz - 1);
			// categoryID receives the full category name. categoryName receives only the last path
			// segment that PathUtils.getFileName extracts from it.
			setCategoryID(entry.categoryName); //카테고리에 아이디값 대신 이름값이 들어감
			setCategoryName(PathUtils.getFileName(entry.categoryName)); //UI상에서 이름으로 변경
		}

		// getTime() gives epoch milliseconds, the same unit toString later passes to new Date.
		setUpdateTime(item.getUpdateTime().getTime());
		setDesc(item.getDescription());

		// Comment and creator fields are set to empty strings rather than left null, so write
		// always has text to put under those keys.
		setComment("");

		setCreateUserID("");
		setCreateUserName("");

		setCheckOutUser(item.getCheckOutUserName());
		setCheckOutLocalPath(item.getCheckOutFolder());
		setCheckOut(item.getIsCheckedOut());
		setDeletable(false);

		//직접 권한과 간접 권한을 합한 상태로 저장 
		setPerm(item.getDirectPermission() | item.getInDirectPermission());
	}

	public String getItemID() {
		return itemID;
	}

	public String getItemName() {
		return itemName;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public String getDesc() {
		return desc;
	}

	public String getComment() {
		return comment;
	}

	public String getCreateUserID() {
		return createUserID;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public String getCheckOutUser() {
		return checkOutUser;
	}

	public String getCheckOutLocalPath() {
		return checkOutLocalPath;
	}

	public boolean isCheckOut() {
		return checkOut;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public int getPerm() {
		return perm;
	}

	/**
	 * Takes the text after the last dot, compares it case-insensitively with the known extensions,
	 * and falls back to DEFAULT_FILE. For example, "Sales.OZR" gives "OZR" and returns 20001,
	 * "scan.tiff" gives IMG_FILE (30001), and "a.tar.gz" gives "gz" and returns 40000. itemName
	 * must be non-null.
	 */
	public int getItemType() {

		// When the name has no dot, lastIndexOf returns -1, so the substring starts at 0 and the
		// whole name is treated as the extension. A name of exactly "bmp" would therefore map to
		// BMP_FILE.
		String ext = itemName.substring(itemName.lastIndexOf(".") + 1, itemName.length());

		if (ext.equalsIgnoreCase("odi")) {
			return OZItemInfoImpl.ODI_FILE;
		}
		else if (ext.equalsIgnoreCase("ozr"))
		{
			return OZItemInfoImpl.OZR_FILE;
		}
		else if (ext.equalsIgnoreCase("oza")) {
			return OZItemInfoImpl.OZA_FILE;
		}
		else if (ext.equalsIgnoreCase("ozc")) {
			return OZItemInfoImpl.OZC_FILE;
		}
		else if (ext.equalsIgnoreCase("ozf")) {
			return OZItemInfoImpl.OZF_FILE;
		}
		else if (ext.equalsIgnoreCase("ozs")) {
			return OZItemInfoImpl.OZS_FILE;
		}
		else if (ext.equalsIgnoreCase("ozd")) {
			return OZItemInfoImpl.OZD_FILE;
		}
		else if (ext.equalsIgnoreCase("jpg")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("tiff")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("tif")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("gif")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("bmp")) {
			return OZItemInfoImpl.BMP_FILE;
		}
		else if (ext.equalsIgnoreCase("sdm")) {
			return OZItemInfoImpl.USDM_FILE;
		}
		else {
			return OZItemInfoImpl.DEFAULT_FILE;
		}

	}
	
	/**
	 * Applies the same extension mapping as the instance method, but to a name passed in, so no
	 * OZItemInfoImpl instance is needed.
	 */
	public static int getItemType(String itemName) {

		String ext = itemName.substring(itemName.lastIndexOf(".") + 1, itemName.length());

		if (ext.equalsIgnoreCase("odi")) {
			return OZItemInfoImpl.ODI_FILE;
		}
		else if (ext.equalsIgnoreCase("ozr")) {
			return OZItemInfoImpl.OZR_FILE;
		}
		else if (ext.equalsIgnoreCase("oza")) {
			return OZItemInfoImpl.OZA_FILE;
		}
		else if (ext.equalsIgnoreCase("ozc")) {
			return OZItemInfoImpl.OZC_FILE;
		}
		else if (ext.equalsIgnoreCase("ozf")) {
			return OZItemInfoImpl.OZF_FILE;
		}
		else if (ext.equalsIgnoreCase("ozs")) {
			return OZItemInfoImpl.OZS_FILE;
		}
		else if (ext.equalsIgnoreCase("ozd")) {
			return OZItemInfoImpl.OZD_FILE;
		}
		else if (ext.equalsIgnoreCase("jpg")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("tiff")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("tif")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("gif")) {
			return OZItemInfoImpl.IMG_FILE;
		}
		else if (ext.equalsIgnoreCase("bmp")) {
			return OZItemInfoImpl.BMP_FILE;
		}
		else if (ext.equalsIgnoreCase("sdm")) {
			return OZItemInfoImpl.USDM_FILE;
		}
		else {
			return OZItemInfoImpl.DEFAULT_FILE;
		}

	}

	/**
	 * Reads one attribute list from the stream and copies each key into its field. The keys must
	 * match those used by write. size is not read, so it stays at its current value.
	 */
	public void read(OZDataInputStream in) throws IOException {
		OZAttributeList attList = new OZAttributeList();
		attList.read(in);

		setItemID(attList.get("iID"));
		setItemName(attList.get("iName"));
		setCategoryID(attList.get("cID"));
		setCategoryName(attList.get("cName"));
		// updateTime and perm must arrive as decimal text. Otherwise Long.parseLong or
		// Integer.parseInt throws NumberFormatException, after the earlier fields have already
		// been set.
		setUpdateTime(Long.parseLong(attList.get("updateTime")));
		setDesc(attList.get("desc"));
		setComment(attList.get("comment"));

		setCreateUserID(attList.get("createUserID"));
		setCreateUserName(attList.get("createUserName"));

		setCheckOutUser(attList.get("checkOutUser"));
		setCheckOutLocalPath(attList.get("checkOutLocalPath"));
		setCheckOut(StringUtil2.isTrue(attList.get("isCheckOut")));
		setDeletable(StringUtil2.isTrue(attList.get("isDeletable")));

		setPerm(Integer.parseInt(attList.get("perm")));
	}

	/**
	 * Builds the attribute list in the layout read expects. Numbers and booleans are stored as
	 * their String forms, for example perm 5 becomes "5" and checkOut true becomes "true".
	 */
	public void write(OZDataOutputStream out) throws IOException {
		OZAttributeList attList = new OZAttributeList();

		attList.put("iID", getItemID());
		attList.put("iName", getItemName());
		attList.put("cID", getCategoryID());
		attList.put("cName", getCategoryName());
		attList.put("updateTime", getUpdateTime() + "");
		attList.put("desc", getDesc());
		attList.put("comment", getComment());

		attList.put("createUserID", getCreateUserID());
		attList.put("createUserName", getCreateUserName());

		attList.put("checkOutUser", getCheckOutUser());
		attList.put("checkOutLocalPath", getCheckOutLocalPath());
		attList.put("isCheckOut", checkOut + "");
		attList.put("isDeletable", isDeletable() + "");
		attList.put("perm", getPerm() + "");

		attList.write(out);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Item ID = " + getItemID() + "\n");
		sb.append("Item Name = " + getItemName() + "\n");
		sb.append("Category ID = " + getCategoryID() + "\n");
		sb.append("Category Name = " + getCategoryName() + "\n");
		// The timestamp is shown in the JVM's default locale and time zone, so the same item
		// prints differently on different machines.
		sb.append("UpdateTime = " + new Date(getUpdateTime()).toLocaleString() + "\n");
		sb.append("Desc = " + getDesc() + "\n");
		sb.append("Comment = " + getComment() + "\n");

		sb.append("Create User ID = " + getCreateUserID() + "\n");
		sb.append("Create User Name = " + getCreateUserName() + "\n");

		sb.append("CheckOutUser = " + getCheckOutUser() + "\n");
		sb.append("checkOutLocalPath = " + getCheckOutLocalPath() + "\n");
		sb.append("isCheckOut = " + isCheckOut() + "\n");
		sb.append("isDeletable = " + isDeletable() + "\n");
		sb.append("Perm = " + getPerm() + "\n");
		return sb.toString();
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCreateUserID(String createUserID) {
		this.createUserID = createUserID;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public void setCheckOutUser(String checkOutUser) {
		this.checkOutUser = checkOutUser;
	}

	public void setCheckOutLocalPath(String checkOutLocalPath) {
		this.checkOutLocalPath = checkOutLocalPath;
	}

	public void setCheckOut(boolean checkOut) {
		this.checkOut = checkOut;
	}

	public void setDeletable(boolean isDeletable) {
		this.deletable = isDeletable;
	}

	/**
	 * perm is a bit mask and starts at 0, meaning no bits set, until a constructor, read or
	 * setPerm assigns it.
	 */
	private int perm = 0;

	public void setPerm(int perm) {
		this.perm = perm;
	}

	/**
	 * size is kept only in memory: it is neither serialized nor copied by the constructors, so it
	 * is 0 after read unless setSize is called.
	 */
	private long size = 0;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}


}
