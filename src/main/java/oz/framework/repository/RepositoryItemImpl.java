/*
 * Holds one repository item: its name, id, type, description, check-out state, last updater,
 * permission bytes, and its lists of administrators and categories. It moves these to and from a
 * stream through an OZAttributeList, so load and save must agree on key names and on the 1-based
 * numbering of the ai/an and ci/cn entries. The static getItemTypeByExtension maps a file name's
 * extension to a numeric item type code. The update time is kept only in memory and is set through
 * setUpdateTimeMillis.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

// OZRepositoryItem 의 구현 클래스
public class RepositoryItemImpl implements OZRepositoryItem {
  private String itemName;
  private int itemId;
  private int itemType;
  private String description = "";
  /**
   * -1 marks an item that is not checked out; see getIsCheckedOut.
   */
  private int checkOutUserId;
  private String checkOutUserName;
  private String checkOutFolder;
  private String lastUpdateUser;
  private byte directPermission = 0;
  private byte inDirectPermission = 0;
  private Vector adminList = new Vector();
  private Vector categoryList = new Vector();
  /**
   * Milliseconds since the epoch, as Date expects; save does not write it and load does not read
   * it.
   */
  long updateTimeMillis;

  public RepositoryItemImpl() {}

  // ------ OZRepositoryItem 를 위한 GETTER와 SETTER --------

  public String getItemName() {
    return itemName;
  }

  public int getItemId() {
    return itemId;
  }

  public int getItemType() {
    return itemType;
  }

  public String getDescription() {
    return description;
  }

  public int getCheckOutUserId() {
    return checkOutUserId;
  }

  public String getCheckOutUserName() {
    return checkOutUserName;
  }

  public String getCheckOutFolder() {
    return checkOutFolder;
  }

  /**
   * 마지막 아이템 수정 시간 Return.
   *
   * @return Date Item 마지막 수정 일자
   */
  public Date getUpdateTime() {
    // A new Date is built on each call, so callers cannot change the stored time through the
    // returned object.
    return new Date(updateTimeMillis);
  }

  public boolean getIsCheckedOut() {
    // Any value other than -1 counts as checked out; a new instance holds 0 here, so it reports
    // true until -1 is set or loaded.
    return (checkOutUserId == -1) ? false : true;
  }

  public byte getDirectPermission() {
    return directPermission;
  }

  public byte getInDirectPermission() {
    return inDirectPermission;
  }

  /**
   * Returns the live vector of ItemAdminEntry objects, which save reads directly.
   */
  public Vector getAdminList() {
    return adminList;
  }

  public Vector getCategoryList() {
    return categoryList;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public void setItemId(int id) {
    this.itemId = id;
  }

  public void setItemType(int itemType) {
    this.itemType = itemType;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCheckOutUserId(int checkOutUserId) {
    this.checkOutUserId = checkOutUserId;
  }

  public void setCheckOutUserName(String checkOutUserName) {
    this.checkOutUserName = checkOutUserName;
  }

  public void setCheckOutFolder(String checkOutFolder) {
    this.checkOutFolder = checkOutFolder;
  }

/**
 * 마지막 수정자를 설정한다.
 *
 * @param lastUpdateUser String
 */
  public void setLastUpdateUser(String lastUpdateUser) {
    this.lastUpdateUser = lastUpdateUser;
  }

  /**
   * 마지막 수정일자를 설정한다.
   *
   * @param updateTime long
   */
  public void setUpdateTimeMillis(long updateTime) {
    this.updateTimeMillis = updateTime;
  }

  public void setDirectPermission(byte directPermission) {
    this.directPermission = directPermission;
  }

  public void setInDirectPermission(byte inDirectPermission) {
    this.inDirectPermission = inDirectPermission;
  }

  public void addAdmin(int userId, String userName) {
    adminList.addElement(new ItemAdminEntry(this, userId, userName));
  }

  public void addCategory(int categoryId, String categoryName) {
    categoryList.addElement(new ItemCategoryEntry(this, categoryId, categoryName));
  }

  /**
   * Expects a fresh object, because admins and categories read here are appended to the existing
   * lists. A numeric key that is missing or non-numeric makes parseInt throw
   * NumberFormatException.
   */
  public void load(OZDataInputStream buff) throws IOException {
    OZAttributeList m = new OZAttributeList();
    m.read(buff);

    itemName = m.get("n");
    itemId = Integer.parseInt(m.get("i"));
    itemType = Integer.parseInt(m.get("t"));
    description = m.get("d");
    // The plain key ci holds the check-out user id, while category ids use ci1, ci2 and so on; the
    // two never clash as long as the index suffix is kept.
    checkOutUserId = Integer.parseInt(m.get("ci"));
    checkOutFolder = m.get("f");

    // 마지막 수정자 설정
    this.lastUpdateUser = m.get("u");

    // Narrowed to a byte, so a stored 200 becomes -56; save writes the signed value back.
    directPermission = (byte) Integer.parseInt(m.get("p"));
    inDirectPermission = (byte) Integer.parseInt(m.get("ip"));
    checkOutUserName = m.get("cu");
    int as = Integer.parseInt(m.get("a#"));

    for (int i = 1; i <= as; i++) {
      int aid = Integer.parseInt(m.get("ai" + i));
      String aname = m.get("an" + i);
      this.addAdmin(aid, aname);
    }

    int cs = Integer.parseInt(m.get("c#"));

    for (int i = 1; i <= cs; i++) {
      int cid = Integer.parseInt(m.get("ci" + i));
      String cname = m.get("cn" + i);
      this.addCategory(cid, cname);
    }

  }

  public void save(OZDataOutputStream buff) throws IOException {
    OZAttributeList m = new OZAttributeList();

    m.put("n", itemName);
    m.put("i", itemId + "");
    m.put("t", itemType + "");
    m.put("d", description);
    m.put("ci", checkOutUserId + "");
    m.put("f", checkOutFolder);

    m.put("u", lastUpdateUser);

    m.put("p", directPermission + "");
    m.put("ip", inDirectPermission + "");
    m.put("cu", checkOutUserName);

    // Both lists are written in vector order and numbered from 1, matching the loops in load.
    Vector adminList = this.getAdminList();
    m.put("a#", adminList.size() + "");
    for (int i = 1; i <= adminList.size(); i++) {
      ItemAdminEntry iae = (ItemAdminEntry) adminList.elementAt(i - 1);
      m.put("ai" + i, iae.userId + "");
      m.put("an" + i, iae.userName + "");

    }
    Vector categoryList = this.getCategoryList();
    m.put("c#", categoryList.size() + "");
    for (int i = 1; i <= categoryList.size(); i++) {
      ItemCategoryEntry ice = (ItemCategoryEntry) categoryList.elementAt(i - 1);
      m.put("ci" + i, ice.categoryId + "");
      m.put("cn" + i, ice.categoryName + "");

    }
    m.write(buff);
  }

  /**
   * File 확장자로서 Item Type 값을 추출한다.
   *
   * @param fileName String File Name
   * @return int Item Type
   */
  public static int getItemTypeByExtension(String fileName) {
    // Takes everything after the last dot and matches it without regard to case, so report.OZR
    // gives OZR and then 20001. With no dot, lastIndexOf returns -1 and the whole name is used, so
    // readme falls through to 40000; a.tar.gz yields gz and also 40000. A null name throws
    // NullPointerException.
    String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

    if (ext.equalsIgnoreCase("odi")) {
      return 10000;
    }
    else if (ext.equalsIgnoreCase("ozr")) {
      return 20001;
    }
    else if (ext.equalsIgnoreCase("oza")) {
      return 20000;
    }
    else if (ext.equalsIgnoreCase("ozc")) {
      return 20002;
    }
    else if (ext.equalsIgnoreCase("ozf")) {
      return 20003;
    }
    else if (ext.equalsIgnoreCase("ozs")) {
      // ozs and ozd share one code, as do ozc and sdm below.
      return 20004;
    }
    else if (ext.equalsIgnoreCase("ozd")) {
      return 20004;
    }
    else if (ext.equalsIgnoreCase("jpg")) {
        // jpg, tiff, tif and gif share one code; bmp has its own.
        return 30001;
    }
    else if (ext.equalsIgnoreCase("tiff")) {
        return 30001;
    }
    else if (ext.equalsIgnoreCase("tif")) {
        return 30001;
    }
    else if (ext.equalsIgnoreCase("gif")) {
        return 30001;
    }
    else if (ext.equalsIgnoreCase("bmp")) {
        return 30002;
    }
    else if (ext.equalsIgnoreCase("sdm")) {
      return 20002;
    }
    else {
      return 40000;
    }
  }
}
