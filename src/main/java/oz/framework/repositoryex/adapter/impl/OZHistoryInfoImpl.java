/*
 * Carries one history entry of a repository item between the repository model, the info interface
 * and an OZ data stream. The entry holds the item's ID, name, version number, check-in time, user
 * and comment. The stream form is a single OZAttributeList whose keys read and write must share,
 * with version and time as decimal text. The two OZFileWapper path fields are held only in memory:
 * they are not read, written, copied or printed.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.RepositoryHistoryImpl;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.util.OZAttributeList;
import oz.util.PathUtils;

public class OZHistoryInfoImpl implements IOZCPable,IOZHistoryInfo {

  /**
   * Item identifier; the repository constructor fills it with the history item's path.
   */
  private String itemID;                              //文档ID
  private String  itemName;                            //文档名称
  private int     historyItemVersion;                // 文档版本号
  /**
   * Check-in time in milliseconds since the epoch; the repository constructor stores 0 when the
   * date cannot be parsed.
   */
  private long    historyCheckInTime;          // 文件签入时间
  private String  historyCheckInUser;          // 签入用户
  private String  historyCheckInComment;       // 注释

  private OZFileWapper    itemPath;      // 文档路径
  private OZFileWapper    commentPath;   // 注释信息路径

  public OZHistoryInfoImpl() {}

  /**
   * Copies the six serialized fields; itemPath and commentPath stay null in the copy.
   */
  public OZHistoryInfoImpl(IOZHistoryInfo historyInfo) {
    this.setItemID(historyInfo.getItemID());
    this.setItemName(historyInfo.getItemName());
    this.setHistoryItemVersion(historyInfo.getHistoryItemVersion());
    this.setHistoryCheckInTime(historyInfo.getHistoryCheckInTime());
    this.setHistoryCheckInUser(historyInfo.getHistoryCheckInUser());
    this.setHistoryCheckInComment(historyInfo.getHistoryCheckInComment());
  }

  public OZHistoryInfoImpl(RepositoryHistoryImpl repositoryHistoryImpl) {
    // A SimpleDateFormat built with no arguments uses the default pattern and locale, so the
    // history date text must match that form to parse.
    SimpleDateFormat sdf=new SimpleDateFormat();
    this.setItemID(repositoryHistoryImpl.getHistoryItemPath());
    // The item name is the element at index 1 of the array PathUtils.splitPath returns for the
    // item path.
    this.setItemName(PathUtils.splitPath(repositoryHistoryImpl.getHistoryItemPath())[1]);
    this.setHistoryItemVersion(repositoryHistoryImpl.getHistoryItemVersion());
    try{
    // Any exception while parsing, including one from a null date, is caught and the time is set
    // to 0 rather than failing construction.
    this.setHistoryCheckInTime(sdf.parse(repositoryHistoryImpl.getHistoryDate()).getTime());
    }catch(Exception e){this.setHistoryCheckInTime(0);}
    this.setHistoryCheckInUser(repositoryHistoryImpl.getHistoryCheckInUser());
    // The repository history supplies no comment here, so it is set to an empty string.
    this.setHistoryCheckInComment("");
  }

    /**
     * 设置历史版本的ID
     * @param itemID 指定的历史版本ID
     */
    public void setItemID(String itemID) {
      this.itemID = itemID;
    }

    /**
     * 获得历史版本ID
     * @return 历史版本ID
     */
    public String getItemID() {
        return itemID;
    }

    /**
     * 设置历史版本的名称
     * @param itemName 指定的历史版本名称
     */
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * 获得历史版本的名称
     * @return 历史版本名称
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * 设置文档的版本号
     * @param historyItemVersion 文档的版本号
     */
    public void setHistoryItemVersion(int historyItemVersion) {
        this.historyItemVersion = historyItemVersion;
    }

    /**
     * 获得文档的版本号
     * @return 文档的版本号
     */
    public int getHistoryItemVersion() {
        return historyItemVersion;
    }

    /**
     * 设置历史版本的签入时间
     * @param historyCheckInTime 历史版本的签入时间
     */
    public void setHistoryCheckInTime(long historyCheckInTime) {
        this.historyCheckInTime = historyCheckInTime;
    }

    /**
     * 获得历史版本的签入时间
     * @return 历史版本的签入时间
     */
    public long getHistoryCheckInTime() {
        return historyCheckInTime;
    }

    /**
     * 设置历史版本的签入用户
     * @param historyCheckInUser 历史版本的签入用户
     */
    public void setHistoryCheckInUser(String historyCheckInUser) {
        this.historyCheckInUser = historyCheckInUser;
    }

    /**
     * 获得历史版本的签入用户
     * @return 历史版本的签入用户
     */
    public String getHistoryCheckInUser() {
        return historyCheckInUser;
    }

    /**
     * 设置历史版本签入的注释
     * @param historyCheckInComment 历史版本签入的注释
     */
    public void setHistoryCheckInComment(String historyCheckInComment) {
        this.historyCheckInComment = historyCheckInComment;
    }

    /**
     * 获得历史版本签入的注释
     * @return 历史版本签入的注释
     */
    public String getHistoryCheckInComment() {
        return historyCheckInComment;
    }

    /**
     * 设置内容的路径
     * @param itemPath 内容的路径
    */
    public void setItemPath(OZFileWapper itemPath) {
      this.itemPath = itemPath;
    }

    /**
     * 获得内容的路径
     * @return 内容的路径
    */
    public OZFileWapper getItemPath() {
      return itemPath;
    }

    /**
     * 设置注释的路径
     * @param commentPath 注释的路径
     */
    public void setCommentPath(OZFileWapper commentPath) {
      this.commentPath = commentPath;
    }

    /**
     * 获得注释的路径
     * @return 注释的路径
     */
    public OZFileWapper getCommentPath() {
      return commentPath;
    }

    /**
     * 从输入流读取历史版本信息
     * @param dis 输入流
     * @throws IOException 当输入流发生异常时抛出
     */
    public void read(OZDataInputStream dis) throws IOException {
      OZAttributeList list = new OZAttributeList();
      list.read(dis);
      setItemID(list.get("iID"));
      setItemName(list.get("iName"));
      // version and time are parsed from text; a missing or non-numeric value throws
      // NumberFormatException, which is not an IOException.
      setHistoryItemVersion(Integer.parseInt(list.get("version")));
      setHistoryCheckInTime(Long.parseLong(list.get("time")));
      setHistoryCheckInUser(list.get("checkInUser"));
      setHistoryCheckInComment(list.get("comment"));
    }

    /**
     * 向输出流写入历史版本信息
     * @param dos 输出流
     * @throws IOException 当输出流发生异常时抛出
     */
    public void write(OZDataOutputStream dos) throws IOException {
      OZAttributeList list = new OZAttributeList();
      list.put("iID",getItemID());
      list.put("iName",getItemName());
      // Numbers become decimal text by appending them to an empty string; for example, version 3
      // becomes "3".
      list.put("version",getHistoryItemVersion() + "");
      list.put("time",getHistoryCheckInTime() + "");
      list.put("checkInUser",getHistoryCheckInUser());
      list.put("comment",getHistoryCheckInComment());
      list.write(dos);
    }

    /**
     * 以字符串的形式输出历史版本信息
     * @return 字符串形式的历史版本信息
     */
    public String toString(){
      StringBuffer sb = new StringBuffer();
      sb.append("ItemID = " + getItemID() + "\n" );
      sb.append("ItemName = " + getItemName() + "\n");
      sb.append("ItemVersion = " + getHistoryItemVersion() + "\n");
      // Printed with Date.toString, which uses the default time zone; a time of 0 prints as the
      // epoch instant.
      sb.append("CheckInTime = " + new Date(getHistoryCheckInTime()) + "\n");
      sb.append("CheckInUser = " + getHistoryCheckInUser() + "\n");
      sb.append("Comment = " + getHistoryCheckInComment() + "\n");
      return sb.toString();
    }

}
