/*
 * Ordered list of group infos serialized as an int count followed by that many group records.
 * write wraps each element in OZGroupInfoImpl, so every entry uses that class's attribute-list
 * layout, including its numbered admin keys. read rebuilds the entries with the same class.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.RepositoryGroupList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;

public class OZGroupInfoListImpl implements IOZCPable,IOZGroupInfoList {

  private Vector groupInfos = new Vector();

  public OZGroupInfoListImpl() {}

  /**
   * Holds the same element objects as the source list rather than copies.
   */
  public OZGroupInfoListImpl(IOZGroupInfoList groupInfoList) {
    for(int i = 0;i<groupInfoList.getSize();i++){
      this.groupInfos.add(groupInfoList.getGroupInfo(i));
    }
  }

  public OZGroupInfoListImpl(RepositoryGroupList repositoryGroupList){
    for(int i = 0;i<repositoryGroupList.size();i++){
      this.groupInfos.add(new OZGroupInfoImpl(repositoryGroupList.get(i)));
    }
  }
    /**
     * 增加一个用户组信息接口
     * @param groupInfo 用户组信息接口
     */
    public void addGroupInfo(IOZGroupInfo groupInfo) {
        groupInfos.add(groupInfo);
    }

    /**
     * 获得指定下标的用户组信息接口
     * @param index 指定的下标
     * @return 用户组信息接口
     */
    public IOZGroupInfo getGroupInfo(int index) {
        return (IOZGroupInfo)groupInfos.elementAt(index);
    }

    /**
     * 获得用户组信息列表的条数
     * @return 用户组信息列表的条数
     */
    public int getSize() {
        return groupInfos.size();
    }

    /**
     * 获得用户组信息列表
     * @return IOZGroupInfo[]
     */
    public IOZGroupInfo[] getGroupInfos() {
      // Sized from getSize so copyInto fills every slot; an empty list gives a zero-length array.
      IOZGroupInfo[] groupInfo = new IOZGroupInfo[getSize()];
      groupInfos.copyInto(groupInfo);
      return groupInfo;
    }

    /**
     * 从输入流读取用户组信息列表
     * @param dis 输入流
     * @throws IOException 当输入流发生异常时抛出
     */
    public void read(OZDataInputStream dis) throws IOException {
      // Replacing the Vector discards earlier entries. The count read first decides how many
      // records are consumed, so it must equal the number of records that follow in the stream.
      groupInfos = new Vector();
      int size = dis.readInt();
      OZGroupInfoImpl tmpGroupInfo = null;

      for(int i = 0;i < size;i ++ ){
        tmpGroupInfo = new OZGroupInfoImpl();
        tmpGroupInfo.read(dis);
        addGroupInfo(tmpGroupInfo);
      }
    }

    /**
     * 向输出流写入用户组信息列表
     * @param dos 输出流
     * @throws IOException 当输出流发生异常时抛出
     */
    public void write(OZDataOutputStream dos) throws IOException {
      // The count goes first because read needs it before it can parse any record.
      dos.writeInt(getSize());
      OZGroupInfoImpl tmpGroupInfo = null;

      for(int i = 0;i < getSize();i ++ ){
        tmpGroupInfo = new  OZGroupInfoImpl(getGroupInfo(i));
        tmpGroupInfo.write(dos);
      }
    }

}
