/*
 * Holds one check-in history record: the item path, its version number, the date and the user who
 * checked it in. load and save map these to the keys f, v, d and u of an OZAttributeList, so the
 * two methods must use the same names.
 */
package oz.framework.repository;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

// OZRepositoryHistory 의 구현 클래스
public class RepositoryHistoryImpl implements OZRepositoryHistory {
  private String itemPath;
  private int itemVersion;
  /**
   * Kept as text exactly as read or set; no date parsing happens here.
   */
  private String date;
  private String checkInUser;

  public RepositoryHistoryImpl() {}

  // ------ OZRepositoryHistory 를 위한 GETTER와 SETTER --------

  public String getHistoryItemPath() {
    return itemPath;
  }

  public int getHistoryItemVersion() {
    return itemVersion;
  }

  public String getHistoryDate() {
    return date;
  }

  public String getHistoryCheckInUser() {
    return checkInUser;
  }

  public void setItemPath(String aItemPath) {
    this.itemPath = aItemPath;
  }

  public void setItemVersion(int aItemVersion) {
    this.itemVersion = aItemVersion;
  }

  public void setDate(String aDate) {
    this.date = aDate;
  }

  public void setCheckInUser(String checkInUserNm) {
    this.checkInUser = checkInUserNm;
  }

  public void load(OZDataInputStream buff) throws IOException {
    OZAttributeList mapper = new OZAttributeList();
    mapper.read(buff);
    itemPath = mapper.get("f");
    // Only the version is numeric; a missing or non-numeric v value makes parseInt throw
    // NumberFormatException.
    itemVersion = Integer.parseInt(mapper.get("v"));
    checkInUser = mapper.get("u");
    date = mapper.get("d");
  }

  public void save(OZDataOutputStream buff) throws IOException {
    OZAttributeList mapper = new OZAttributeList();
    mapper.put("f", itemPath);
    mapper.put("v", Integer.toString(itemVersion));
    mapper.put("u", checkInUser);
    mapper.put("d", date);
    mapper.write(buff);
  }

}
