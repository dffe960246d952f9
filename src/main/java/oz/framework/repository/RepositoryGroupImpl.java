/*
 * Holds one repository group: its name, id, parent id, administrators, direct and indirect
 * permission bytes, description and full path, and moves them to and from a stream. load and save
 * share an OZAttributeList with keys such as g and pg for the ids and u1, un1 and so on for the
 * admins, so the two methods must change together. The admin vector holds GroupAdmin objects
 * created with this group as owner.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

// OZRepositoryGroup 의 구현 클래스
public class RepositoryGroupImpl implements OZRepositoryGroup {
  private String groupName;
  private int groupId;
  private int parentGroupId;
  /**
   * Holds GroupAdmin entries in insertion order; save numbers them from 1 in that order.
   */
  private Vector groupAdminList = new Vector();
  private byte directPermission = 0;
  private byte inDirectPermission = 0;
  private String description = "";
  private String fullPath = "";

  public RepositoryGroupImpl() {}

  // ------ OZRepositoryGroup 를 위한 GETTER와 SETTER --------
  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public void setGroupId(int groupId) {
    this.groupId = groupId;
  }

  public void setParentGroupId(int parentGroupId) {
    this.parentGroupId = parentGroupId;
  }

  /**
   * Every call appends a new entry, even when the user id is already listed.
   */
  public void addGroupAdmin(int aUserId, String aUserNm) {
      groupAdminList.addElement(new GroupAdmin(this, aUserId, aUserNm));
  }

  /**
   * inDirectPermission has no setter in this class; only load assigns it, so otherwise it stays 0.
   */
  public void setDirectPermission(byte dp) {
    this.directPermission = dp;
  }

  public void setDescription(String aDescription) {
    this.description = aDescription;
  }

  public void setFullPath(String fullPath) {
    this.fullPath = fullPath;
  }

  // ------ OZRepositoryGroup Interface Implements --------

  public String getGroupName() {
    return groupName;
  }

  public int getGroupID() {
    return groupId;
  }

  public int getParentGroupID() {
    return parentGroupId;
  }

  public Vector getGroupAdminList() {
    return groupAdminList;
  }

  public byte getDirectPermission() {
    return directPermission;
  }

  public byte getInDirectPermission() {
    return inDirectPermission;
  }

  /**
   * ORs the two bytes together; for example, 0x02 and 0x08 give 0x0A.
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
   * Expects a fresh object, because admins read here are appended to the existing vector. A
   * missing or non-numeric g, pg, u#, dp, idp or admin id value makes parseInt throw
   * NumberFormatException.
   */
  public void load(OZDataInputStream buff) throws IOException {
    OZAttributeList mapper = new OZAttributeList();
    mapper.read(buff);

    groupName = mapper.get("n");
    groupId = Integer.parseInt(mapper.get("g"));
    parentGroupId = Integer.parseInt(mapper.get("pg"));

    int usize = Integer.parseInt(mapper.get("u#"));

    for (int i = 1; i <= usize; i++) {
      int nUserId = Integer.parseInt(mapper.get("u" + i));
      String sUserNm = mapper.get("un" + i);
      this.addGroupAdmin(nUserId, sUserNm);
    }

    // The value is narrowed to a byte, so 200 becomes -56; save writes that signed value, which
    // reads back unchanged.
    directPermission = (byte) Integer.parseInt(mapper.get("dp"));
    inDirectPermission = (byte) Integer.parseInt(mapper.get("idp"));
    description = mapper.get("d");
    fullPath = mapper.get("f");

  }

  public void save(OZDataOutputStream buff) throws IOException {
    OZAttributeList mapper = new OZAttributeList();
    mapper.put("n", groupName);
    mapper.put("g", groupId + "");
    mapper.put("pg", parentGroupId + "");
    int usize = groupAdminList.size();
    mapper.put("u#", Integer.toString(usize));

    for (int i = 1; i <= usize; i++) {
      GroupAdmin ga = (GroupAdmin) groupAdminList.elementAt(i - 1);
      mapper.put("u" + i, Integer.toString(ga.userId));
      mapper.put("un" + i, ga.userName);
    }

    mapper.put("dp", directPermission + "");
    mapper.put("idp", inDirectPermission + "");
    mapper.put("d", description);
    mapper.put("f", fullPath);
    mapper.write(buff);
  }

}
