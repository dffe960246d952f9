/*
 * Holds one repository category: its name, id, parent id, administrators, permission bytes,
 * description and full path, and moves them to and from a stream. load and save go through an
 * OZAttributeList keyed by short strings. The key names, and the 1-based numbering of the admin
 * entries, must therefore stay the same in both methods. The admin list stores CategoryAdminEntry
 * objects created with this category as owner.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

// OZRepositoryCategory 의 구현 클래스
public class RepositoryCategoryImpl implements OZRepositoryCategory {
  private String categoryName;
  private int categoryId;
  private int parentCategoryId;
  /**
   * Holds CategoryAdminEntry objects in the order they were added; save numbers them from 1 in
   * that order.
   */
  private Vector categoryAdminList = new Vector();
  private byte directPermission = 0;
  private byte inDirectPermission = 0;
  private String description = "";
  private String fullPath = "";

  public RepositoryCategoryImpl() {}

  // ------ OZRepositoryCategory 를 위한 GETTER와 SETTER --------
  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public void setCategoryId(int categoryId) {
    this.categoryId = categoryId;
  }

  public void setParentCategoryId(int parentCategoryId) {
    this.parentCategoryId = parentCategoryId;
  }

  public void addCategoryAdmin(int aUserId, String aUserNm) {
    // The check admits every int value, so each call appends one entry, duplicates included.
    if (aUserId >= Integer.MIN_VALUE) {
      categoryAdminList.addElement(new CategoryAdminEntry(this, aUserId, aUserNm));
    }
  }

  public void setDirectPermission(byte dp) {
    this.directPermission = dp;
  }

  public void setInDirectPermission(byte idp) {
    this.inDirectPermission = idp;
  }

  public void setDescription(String aDescription) {
    this.description = aDescription;
  }

  public void setFullPath(String fullPath) {
    this.fullPath = fullPath;
  }

  // ------ OZRepositoryCategory Interface Implements --------

  public String getCategoryName() {
    return categoryName;
  }

  public int getCategoryID() {
    return categoryId;
  }

  public int getParentCategoryID() {
    return parentCategoryId;
  }

  /**
   * Returns the live vector, so changes a caller makes show up in later save output.
   */
  public Vector getCategoryAdminList() {
    return categoryAdminList;
  }

  public byte getDirectPermission() {
    return directPermission;
  }

  public byte getInDirectPermission() {
    return inDirectPermission;
  }

  /**
   * Combines both sources bitwise; for example, direct 0x01 and indirect 0x04 give 0x05.
   */
  public byte getPermission() {
    return (byte) (directPermission | inDirectPermission);
  }

  public String getDescription() {
    return description;
  }

  public String getFullPath() {
    return fullPath;
  }

  /**
   * Expects a fresh object, because admins read here are appended to any already in the list. A
   * missing or non-numeric value under c, pc, u#, dp, idp or an admin id key makes parseInt throw
   * NumberFormatException.
   */
  public void load(OZDataInputStream buff) throws IOException {
    OZAttributeList mapper = new OZAttributeList();
    mapper.read(buff);

    categoryName = mapper.get("n");
    categoryId = Integer.parseInt(mapper.get("c"));
    parentCategoryId = Integer.parseInt(mapper.get("pc"));

    int usize = Integer.parseInt(mapper.get("u#"));

    for (int i = 1; i <= usize; i++) {
      int nUserId = Integer.parseInt(mapper.get("u" + i));
      String sUserNm = mapper.get("un" + i);
      this.addCategoryAdmin(nUserId, sUserNm);
    }

    // The int is narrowed to a byte, so 200 becomes -56; save writes the signed value, which reads
    // back the same.
    directPermission = (byte) Integer.parseInt(mapper.get("dp"));
    inDirectPermission = (byte) Integer.parseInt(mapper.get("idp"));
    description = mapper.get("d");
    fullPath = mapper.get("f");
  }

  public void save(OZDataOutputStream buff) throws IOException {
    OZAttributeList mapper = new OZAttributeList();
    mapper.put("n", categoryName);
    mapper.put("c", categoryId + "");
    mapper.put("pc", parentCategoryId + "");
    int usize = categoryAdminList.size();
    mapper.put("u#", Integer.toString(usize));

    for (int i = 1; i <= usize; i++) {
      CategoryAdminEntry cae = (CategoryAdminEntry) categoryAdminList.elementAt(i - 1);
      mapper.put("u" + i, Integer.toString(cae.userId));
      mapper.put("un" + i, cae.userName);
    }

    mapper.put("dp", directPermission + "");
    mapper.put("idp", inDirectPermission + "");
    mapper.put("d", description);
    mapper.put("f", fullPath);
    mapper.write(buff);
  }

}
