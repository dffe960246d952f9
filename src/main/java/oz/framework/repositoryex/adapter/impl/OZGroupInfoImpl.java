/*
 * Holds one user group's fields plus a map of admin IDs to admin names. It converts to and from a
 * single OZAttributeList, the same stream format the other info classes use. Admins are flattened
 * into numbered keys gAID1, gAName1 and so on, with their count stored under gASize, and read
 * walks that numbering back into a new map. Instances come from the no-argument constructor
 * followed by read, from a copy of another IOZGroupInfo, or from a RepositoryGroupImpl.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.GroupAdmin;
import oz.framework.repository.RepositoryGroupImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.util.OZAttributeList;
import oz.util.PathUtils;

public class OZGroupInfoImpl implements IOZCPable,IOZGroupInfo {


  /**
   * Maps admin ID to admin name, and isGroupAdmin checks only the keys. Because it is a HashMap,
   * duplicate IDs collapse to one entry and iteration order is unspecified.
   */
  private HashMap groupAdmin;                         //用户组管理员
  private String groupID;                             //用户组ID
  private String groupName;                           //用户组名称
  private String parentGroupID;                       //父用户组ID
  private String parentGroupName;
  private String desc;
  private long updateTime;                            //更新时间

    /**
     * Starts with an empty admin map so isGroupAdmin, write and toString work on a fresh instance
     * before any admin is added.
     */
    public OZGroupInfoImpl() {
      this.groupAdmin = new HashMap();
    }

    public OZGroupInfoImpl(IOZGroupInfo groupInfo) {
      this.setGroupID(groupInfo.getGroupID());
      this.setGroupName(groupInfo.getGroupName());
      this.setParentGroupID(groupInfo.getParentGroupID());
      this.setParentGroupName(groupInfo.getParentGroupName());
      this.setDesc(groupInfo.getDesc());
      this.setUpdateTime(groupInfo.getUpdateTime());
      // The map returned by the source is stored as is, not copied here, so later edits through
      // either object may be seen by both.
      this.setGroupAdmin(groupInfo.getGroupAdminList());
      this.setPerm(groupInfo.getPerm());

    }

    public OZGroupInfoImpl(RepositoryGroupImpl repositoryGroupImpl) {
      this.setGroupID(repositoryGroupImpl.getFullPath());
      this.setGroupName(repositoryGroupImpl.getGroupName());
      String parentPath=PathUtils.getParentPath(repositoryGroupImpl.getFullPath());
      this.setParentGroupID(parentPath);
      this.setParentGroupName(PathUtils.getFileName(parentPath));
      this.setDesc(repositoryGroupImpl.getDescription());
      this.setUpdateTime(0);
      // Each GroupAdmin contributes its adminId as both key and value, so in a group built this
      // way each admin's name equals its ID.
      Vector GroupAdminList=repositoryGroupImpl.getGroupAdminList();
      HashMap GroupAdminTmp=new HashMap();
      // Counts from 1 to size and reads index i-1, which visits every element from 0 to size-1
      // once; an empty list leaves an empty map.
      for(int i = 1;i <= GroupAdminList.size();i ++ ){
        GroupAdmin Userm=null;
        Userm = (GroupAdmin)GroupAdminList.elementAt(i-1);
        GroupAdminTmp.put(Userm.adminId,Userm.adminId);
      }
      this.setGroupAdmin(GroupAdminTmp);
      // Bitwise OR of direct and inherited permission; for example, 2 | 8 gives 10.
      this.setPerm(repositoryGroupImpl.getDirectPermission()|repositoryGroupImpl.getInDirectPermission());
    }

    /**
     * 增加一个用户组的管理员
     * @param groupAdminId 管理员ID
     * @param groupAdminName 管理员名称
     */
    public void addGroupAdmin(String groupAdminId,String groupAdminName) {
      // Creates the map on demand in case setGroupAdmin or a copy left it null; an existing ID
      // gets its name replaced.
      if(groupAdmin == null) groupAdmin = new HashMap();
      groupAdmin.put(groupAdminId,groupAdminName);
    }

    /**
     * 设置用户组的管理员
     * @param groupAdmin 管理员
     */
    public void setGroupAdmin(HashMap groupAdmin) {
      this.groupAdmin = groupAdmin;
    }

    /**
     * 判断指定用户是否为用户组的管理员
     * @param userID 指定用户id
     * @return true/是false/否
     */
    public boolean isGroupAdmin(String userID){
      return groupAdmin.containsKey(userID) ;
    }

    /**
     * 获得用户组管理员列表
     * @return 用户组管理员列表
     */
    public HashMap getGroupAdminList() {
      return groupAdmin;
    }

    /**
     * 设置指定的用户组ID
     * @param groupID 指定的用户组ID
     */
    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    /**
     * 获得用户组ID
     * @return 用户组ID
     */
    public String getGroupID() {
        return groupID;
    }

    /**
     * 设置用户组的名称
     * @param groupName 用户组的名称
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * 获得用户组的名称
     * @return 用户组的名称
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * 设置父用户组ID
     * @param parentGroupID 父用户组ID
     */
    public void setParentGroupID(String parentGroupID) {
        this.parentGroupID = parentGroupID;
    }

    /**
     * 获得父用户组ID
     * @return 父用户组ID
     */
    public String getParentGroupID() {
        return parentGroupID;
    }

    public void setParentGroupName(String parentGroupName) {
      this.parentGroupName = parentGroupName;
    }

    public String getParentGroupName() {
      return parentGroupName;
    }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getDesc() {
    return desc;
  }

  /**
     * 设置用户组的更新时间
     * @param updateTime 用户组的更新时间
     */
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 获得用户组的更新时间
     * @return 用户组的更新时间
     */
    public long getUpdateTime() {
        return updateTime;
    }

  /**
   * Defaults to 0 until a constructor or read sets it.
   */
  private int perm = 0;

  public void setPerm(int perm) {
    this.perm = perm;
  }

  public int getPerm() {
    return perm;
  }

    /**
     * 从输入流读取用户组信息
     * @param dis 输入流
     * @throws IOException 当输入流发生异常时抛出
     */
    public void read(OZDataInputStream dis) throws IOException {
      OZAttributeList list = new OZAttributeList();
      list.read(dis);
      setGroupID(list.get("gID"));
      setGroupName(list.get("gName"));
      setParentGroupID(list.get("pgID"));
      setParentGroupName(list.get("pgName"));
      setDesc(list.get("desc"));
      setUpdateTime(Long.parseLong(list.get("time")));
      // gASize gives how many numbered admin pairs follow, and the keys run from 1 to size,
      // matching write. With size 2, gAID1/gAName1 and gAID2/gAName2 are read.
      int size = Integer.parseInt(list.get("gASize"));
      HashMap groupAdminTemp = new HashMap();
      String adminId = null;
      String adminName = null;
      for(int i = 1;i <= size;i ++ ){
        adminId = list.get("gAID"+ i);
        adminName = list.get("gAName"+ i);
        groupAdminTemp.put(adminId,adminName);
      }
      // The new map replaces the old one entirely, so admins held before the read are discarded.
      this.setGroupAdmin(groupAdminTemp);
      setPerm(Integer.parseInt(list.get("perm")));
    }

    /**
     * 向输出流写入用户组信息
     * @param dos 输出流
     * @throws IOException 当输出流发生异常时抛出
     */
    public void write(OZDataOutputStream dos) throws IOException {
      OZAttributeList list = new OZAttributeList();
      list.put("gID",getGroupID());
      list.put("gName",getGroupName());
      list.put("pgID",getParentGroupID());
      list.put("pgName",getParentGroupName());
      list.put("desc",getDesc());
      list.put("time" , getUpdateTime() + "");
      // The size is taken from the map, so the count matches the number of numbered pairs the loop
      // below writes.
      list.put("gASize" , groupAdmin.size() + "");
      int i = 1 ;
      // Numbering follows HashMap iteration order, so the same admins may get different numbers
      // between runs. read rebuilds a map, so the order does not matter there.
      for(Iterator iter = groupAdmin.keySet().iterator();iter.hasNext();){
      String adminId = (String)iter.next() ;
      String adminName = (String)groupAdmin.get(adminId);
      list.put("gAID"+ i , adminId);
      list.put("gAName"+ i , adminName);
      i++ ;
      }
      list.put("perm",getPerm()+"");
      list.write(dos);
    }

    /**
     * 以字符串的形式输出用户组信息
     * @return 字符串形式的用户组信息
     */
    public String toString(){
      StringBuffer sb = new StringBuffer();
      sb.append("GroupID = " + getGroupID() + "\n" );
      sb.append("GroupName = " + getGroupName() + "\n");
      sb.append("ParentGroupID = " + getParentGroupID() + "\n");
      sb.append("ParentGroupName = " + getParentGroupName() + "\n");
      sb.append("Desc = " + getDesc() + "\n");
      sb.append("Time = " + new Date(getUpdateTime()).toLocaleString() + "\n");
      int i = 1 ;
      for(Iterator iter = groupAdmin.keySet().iterator();iter.hasNext();){
      String adminId = (String)iter.next() ;
      String adminName = (String)groupAdmin.get(adminId);
      sb.append("GroupAdminID" + i + " = " + adminId + "\n" );
      sb.append("GroupAdminName" + i + " = " + adminName + "\n");
      i++ ;
      }
      // Unlike the other lines, Perm has no trailing newline.
      sb.append("Perm = " + getPerm() );
      return sb.toString();
    }
}
