/*
 * Ordered list of history infos, written as an int count followed by that many history records and
 * read back the same way. Each element is re-wrapped in OZHistoryInfoImpl before writing, so only
 * the fields that class serializes reach the stream.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.RepositoryHistoryList;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;

public class OZHistoryInfoListImpl implements IOZCPable, IOZHistoryInfoList {

   /**
    * Raw Vector of IOZHistoryInfo elements, cast back on retrieval by getHistoryInfo.
    */
   private Vector historyInfos = new Vector();

   public OZHistoryInfoListImpl() {}

   /**
    * Shares element references with the source list instead of copying entries.
    */
   public OZHistoryInfoListImpl(IOZHistoryInfoList historyInfoList) {
     for(int i = 0;i<historyInfoList.getSize();i++){
       this.historyInfos.add(historyInfoList.getHistoryInfo(i));
     }
   }

   /**
    * Each repository history entry is converted, which parses its date and may give a check-in
    * time of 0.
    */
   public OZHistoryInfoListImpl(RepositoryHistoryList repositoryHistoryList){
     for(int i = 0;i<repositoryHistoryList.size();i++){
       this.historyInfos.add(new OZHistoryInfoImpl(repositoryHistoryList.get(i)));
     }
   }
     /**
      * 增加一个历史版本信息
      * @param historyInfo 历史版本信息
      */
     public void addHistoryInfo(IOZHistoryInfo historyInfo) {
         historyInfos.add(historyInfo);
     }

     /**
      * 获得指定下标的历史版本信息
      * @param index 指定的下标
      * @return 历史版本信息
      */
     public IOZHistoryInfo getHistoryInfo(int index) {
         return (IOZHistoryInfo)historyInfos.elementAt(index);
     }

     /**
      * 获得历史版本信息列表的尺寸
      * @return 历史版本信息列表的尺寸
      */
     public int getSize() {
         return historyInfos.size();
     }

     /**
      * 获得历史版本信息数组
      * @return IOZHistoryInfo[]
      */
     public IOZHistoryInfo[] getHistoryInfos() {
       IOZHistoryInfo[] historyInfo = new IOZHistoryInfo[getSize()];
       historyInfos.copyInto(historyInfo);
       return historyInfo;
     }

     /**
      * 从输入流读取历史版本信息列表
      * @param dis 输入流
      * @throws IOException 当输入流发生异常时抛出
      */
     public void read(OZDataInputStream dis) throws IOException {
       // Starts a new Vector so a read replaces existing entries, then reads exactly the count
       // that precedes the records.
       historyInfos = new Vector();
       int size = dis.readInt();
       OZHistoryInfoImpl tmpHistoryInfo = null;

       for(int i = 0;i < size;i ++ ){
         tmpHistoryInfo = new OZHistoryInfoImpl();
         tmpHistoryInfo.read(dis);
         addHistoryInfo(tmpHistoryInfo);
       }
     }

     /**
      * 向输出流写入历史版本信息列表
      * @param dos 输出流
      * @throws IOException 当输出流发生异常时抛出
      */
     public void write(OZDataOutputStream dos) throws IOException {
       dos.writeInt(getSize());
       OZHistoryInfoImpl tmpHistoryInfo = null;

       for(int i = 0;i < getSize();i ++ ){
         // The wrapper copies only the six serialized fields, so an element's item and comment
         // path objects are never written.
         tmpHistoryInfo = new OZHistoryInfoImpl(getHistoryInfo(i));
         tmpHistoryInfo.write(dos);
       }
     }

}
