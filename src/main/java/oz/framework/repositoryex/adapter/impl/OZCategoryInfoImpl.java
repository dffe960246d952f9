/*
 * Holds one repository category's descriptive fields and moves them between forms. It can be
 * copied from any IOZCategoryInfo, built from a RepositoryCategoryImpl, or written to and read
 * from an OZ data stream as a single OZAttributeList keyed by short names. write and read must use
 * the same keys, since read looks each field up by key, and the numeric fields travel as decimal
 * text that read parses back. The list class wraps every element in this type before writing, so
 * this record layout is what each list entry looks like on the stream.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Date;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.RepositoryCategoryImpl;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.util.OZAttributeList;
import oz.util.PathUtils;

/**
 * Implements both the stream contract (read/write) and the category info interface. The setters do
 * no validation, so nulls pass through unchanged.
 */
public class OZCategoryInfoImpl implements IOZCPable,IOZCategoryInfo {  
  
  /**
   * Category identifier; the repository constructor fills it with the category's full path, which
   * is also the path the parent fields are derived from.
   */
  private String          categoryID;                     //目录ID
  private String          categoryName;                   //目录名称
  private String          parentCategoryID;               //父目录ID
  private String          parentCategoryName;
  private String          comment;                        //目录注释
  private String          desc;
  private long            updateTime;                     //更新时间
  private String          createUserID;                   //创建用户 ID
  private String          createUserName;
  /**
   * Permission bits, kept as a plain int and serialized as its decimal text.
   */
  private int             perm;

  public OZCategoryInfoImpl() {}

  /**
   * Field-by-field copy of another category info; string fields are shared references, which is
   * harmless since strings are immutable.
   */
  public OZCategoryInfoImpl(IOZCategoryInfo categoryInfo) {
    this.setCategoryID(categoryInfo.getCategoryID());
    this.setCategoryName(categoryInfo.getCategoryName());
    this.setParentCategoryID(categoryInfo.getParentCategoryID());
    this.setParentCategoryName(categoryInfo.getParentCategoryName());
    this.setComment(categoryInfo.getComment());
    this.setDesc(categoryInfo.getDesc());
    this.setUpdateTime(categoryInfo.getUpdateTime());
    this.setCreateUserID(categoryInfo.getCreateUserID());
    this.setCreateUserName(categoryInfo.getCreateUserName());
    this.setPerm(categoryInfo.getPerm());
  }

  public OZCategoryInfoImpl(RepositoryCategoryImpl repositoryCategoryImpl) {
    this.setCategoryID(repositoryCategoryImpl.getFullPath());
    this.setCategoryName(repositoryCategoryImpl.getCategoryName());
    // The parent ID is the parent path of the full path, and the parent name is whatever
    // PathUtils.getFileName derives from that parent path.
    String parentPath=PathUtils.getParentPath(repositoryCategoryImpl.getFullPath());
    this.setParentCategoryID(parentPath);
    this.setParentCategoryName(PathUtils.getFileName(parentPath));
    // The repository category supplies no comment, update time or creator, so these get empty
    // strings and 0 rather than null.
    this.setComment("");
    this.setDesc(repositoryCategoryImpl.getDescription());
    this.setUpdateTime(0);
    this.setCreateUserID("");
    this.setCreateUserName("");
    // Permission is the bitwise OR of direct and inherited bits, so a bit set in either counts;
    // for example, direct 1 and indirect 4 give 5.
    this.setPerm( repositoryCategoryImpl.getDirectPermission()|repositoryCategoryImpl.getInDirectPermission());
  }
    /**
     * 设置目录的ID
     * @param categoryID 目录ID
     */
    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * 获得目录ID
     * @return 目录ID
     */
    public String getCategoryID() {
        return categoryID;
    }

    /**
     * 设置目录名称
     * @param categoryName 目录名称
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * 获得目录名称
     * @return 目录名称
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * 设置父目录ID
     * @param parentCategoryID 父目录ID
     */
    public void setParentCategoryID(String parentCategoryID) {
        this.parentCategoryID = parentCategoryID;
    }

    /**
     * 获得父目录ID
     * @return 父目录ID
     */
    public String getParentCategoryID() {
        return parentCategoryID;
    }

    public void setParentCategoryName(String parentCategoryName) {
      this.parentCategoryName = parentCategoryName;
    }

    public String getParentCategoryName() {
      return parentCategoryName;
    }

    /**
     * 设置目录的注释
     * @param comment 目录的注释
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * 获得目录的注释
     * @return 目录的注释
     */
    public String getComment() {
        return comment;
    }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getDesc() {
    return desc;
  }

  /**
     * 设置目录的更新时间
     * @param updateTime 目录的更新时间
     */
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 获得目录的更新时间
     * @return 目录的更新时间
     */
    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * 设置创建目录的用户ID
     * @param createUserID 创建目录的用户ID
     */
    public void setCreateUserID(String createUserID) {
        this.createUserID = createUserID;
    }

    /**
     * 获得创建目录的用户ID
     * @return 创建目录的用户ID
     */
    public String getCreateUserID() {
        return createUserID;
    }

    public void setCreateUserName(String createUserName) {
      this.createUserName = createUserName;
    }

    public String getCreateUserName() {
      return createUserName;
    }

    public void setPerm(int perm) {
      this.perm = perm;
    }

    public int getPerm() {
      return perm;
    }

    /**
     * 从输入流读取目录信息
     * @param dis 输入流
     * @throws IOException 当输入流发生异常时抛出
     */
    public void read(OZDataInputStream dis) throws IOException {
      // Reads the whole attribute list first, then pulls each field by the same key write used; a
      // key renamed on only one side loses that field.
      OZAttributeList list = new OZAttributeList();
      list.read(dis);
      setCategoryID(list.get("cID"));
      setCategoryName(list.get("cName"));
      setParentCategoryID(list.get("pcID"));
      setParentCategoryName(list.get("pcName"));
      setComment(list.get("comment"));
      setDesc(list.get("desc"));
      // time and perm are stored as text. If either is absent or not a decimal number, the parse
      // throws NumberFormatException, which is unchecked and not an IOException, and leaves the
      // earlier fields already set.
      setUpdateTime(Long.parseLong(list.get("time")));
      setCreateUserID(list.get("uID"));
      setCreateUserName(list.get("uName"));
      setPerm(Integer.parseInt(list.get("perm")));
    }

    /**
     * 向输出流写入目录信息
     * @param dos 输出流
     * @throws IOException 当输出流发生异常时抛出
     */
    public void write(OZDataOutputStream dos) throws IOException {

      // Numeric fields become decimal text by appending them to an empty string; for example, perm
      // 5 becomes "5" and updateTime 0 becomes "0", which read parses back.
      OZAttributeList list = new OZAttributeList();
      list.put("cID",getCategoryID());
      list.put("cName",getCategoryName());
      list.put("pcID",getParentCategoryID());
      list.put("pcName",getParentCategoryName());
      list.put("comment",getComment());
      list.put("desc",getDesc());
      list.put("time" , getUpdateTime() + "");
      list.put("uID",getCreateUserID()) ;
      list.put("uName",getCreateUserName());
      list.put("perm",getPerm()+"");
      list.write(dos);
    }

    /**
     * 以字符串的形式输出目录信息
     * @return 字符串形式的目录信息
     */
    public String toString(){
      StringBuffer sb = new StringBuffer();
      sb.append("CategoryID = " + getCategoryID() + "\n" );
      sb.append("CategoryName = " + getCategoryName() + "\n");
      sb.append("ParentCategoryID = " + getParentCategoryID() + "\n");
      sb.append("ParentCategoryName = " + getParentCategoryName() + "\n");
      sb.append("Comment = " + getComment() + "\n");
      sb.append("Desc = " + getDesc() + "\n");
      // The update time is treated as milliseconds since the epoch and printed in the local time
      // zone and locale; a value of 0, as set by the repository constructor, prints as the epoch
      // instant.
      sb.append("UpdateTime = " + new Date(getUpdateTime()).toLocaleString() + "\n");
      sb.append("CreateUserID = " + getCreateUserID() + "\n");
      sb.append("CreateUserName = " + getCreateUserName() + "\n");
      sb.append("Perm = " + getPerm() + "\n");
      return sb.toString();
    }
}
