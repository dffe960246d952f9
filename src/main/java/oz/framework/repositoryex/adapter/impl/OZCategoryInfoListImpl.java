/*
 * Keeps an ordered list of category infos and serializes it as an int count followed by that many
 * category records. write re-wraps each element in an OZCategoryInfoImpl, so any IOZCategoryInfo
 * implementation goes out in that class's attribute-list format. read rebuilds the list from the
 * same layout, so the two must stay in step.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.RepositoryCategoryList;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;

public class OZCategoryInfoListImpl implements IOZCPable,IOZCategoryInfoList {

  /**
   * Raw Vector holding IOZCategoryInfo objects in insertion order; elements are cast back only on
   * retrieval.
   */
  private Vector categoryInfos = new Vector();

  public OZCategoryInfoListImpl() {}

  /**
   * Copies element references, not the infos themselves, so changes to a shared info show in both
   * lists.
   */
  public OZCategoryInfoListImpl(IOZCategoryInfoList categoryInfoList){
    for(int i = 0;i<categoryInfoList.getSize();i++){
      this.categoryInfos.add(categoryInfoList.getCategoryInfo(i));
    }
  }

  public OZCategoryInfoListImpl(RepositoryCategoryList repositoryCategoryList){
    for(int i = 0;i<repositoryCategoryList.size();i++){
      this.categoryInfos.add(new OZCategoryInfoImpl(repositoryCategoryList.get(i)));
    }
  }
    /**
     * 增加一个目录信息接口
     * @param categoryInfo 目录信息接口
     */
    public void addCategoryInfo(IOZCategoryInfo categoryInfo) {
        categoryInfos.add(categoryInfo);
    }

    /**
     * 获得指定下标的目录信息接口
     * @param index 指定的下标
     * @return 目录信息接口
     */
    public IOZCategoryInfo getCategoryInfo(int index) {
        return (IOZCategoryInfo)categoryInfos.elementAt(index);
    }

    /**
     * 获得目录信息列表的条数
     * @return 目录信息列表的条数
     */
    public int getSize() {
        return categoryInfos.size();
    }

    /**
     * 获得目录信息数组
     * @return IOZCategoryInfo[]
     */
    public IOZCategoryInfo[] getCategoryInfos() {
      // The array is sized to the current count so copyInto fills it exactly; for example, three
      // entries give a length-3 array.
      IOZCategoryInfo[] categoryInfo = new IOZCategoryInfo[getSize()];
      categoryInfos.copyInto(categoryInfo);
      return categoryInfo;
    }

    /**
     * 从输入流读取目录信息列表
     * @param dis 输入流
     * @throws IOException 当输入流发生异常时抛出
     */
    public void read(OZDataInputStream dis) throws IOException {
      // A fresh Vector drops any entries held before the read, so read replaces rather than
      // appends.
      categoryInfos = new Vector();
      int size = dis.readInt();
      OZCategoryInfoImpl tmpCategoryInfo = null;

      for(int i = 0;i < size;i ++ ){
        tmpCategoryInfo = new OZCategoryInfoImpl();
        tmpCategoryInfo.read(dis);
        addCategoryInfo(tmpCategoryInfo);
      }
    }

    /**
     * 向输出流写入目录信息列表
     * @param dos 输出流
     * @throws IOException 当输出流发生异常时抛出
     */
    public void write(OZDataOutputStream dos) throws IOException {
      // The count goes first because read needs it to know how many records to consume.
      dos.writeInt(getSize());
      OZCategoryInfoImpl tmpCategoryInfo = null;

      for(int i = 0;i < getSize();i ++ ){
        tmpCategoryInfo = new OZCategoryInfoImpl(getCategoryInfo(i));
        tmpCategoryInfo.write(dos);
      }
    }

}
