/*
 * Groups named BCSetList objects and saves or loads them as one stream, to a file or to an
 * OZDataOutputStream. The stream starts with the text OZBINDEDDATAMODULE, the version 1910 and a
 * tag, then the count and contents of the lists that are not hidden. read() checks that header and
 * rebuilds each list through addSetList, which refuses a second list with the same name.
 */
package oz.dm.binded;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public final class BCDataModule {
  /**
   * 이 모듈에 포함되어 있는 SetList들을 갖고 있는 Vector.
   */
  private Vector dataSetLists = new Vector();

  private String tag = "";

  /**
   * 숨겨지지 않은 SetList 수와, 스트림에서 읽은 헤더 prefix 및 버전.
   */
  private int notHiddenCount;
  private String prefix;
  private int version;

  public long getDataSize() {
    // Adds up each list's getTotalDataSize in a long; hidden lists are included.
    int size = dataSetLists.size();
    long dataSize = 0;
    for (int i = 0; i < size; i++) {
      BCSetList sl = (BCSetList) dataSetLists.elementAt(i);
      dataSize += sl.getTotalDataSize();
    }

    return dataSize;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public String getTag() {
    return tag;
  }

  public void addSetList(BCSetList list) {
    // Name uniqueness is checked through getSetList before adding, and notHiddenCount counts a
    // list only if it is not hidden at the moment it is added.
    if (getSetList(list.getDataSetName()) != null) {
      throw new RuntimeException("[OZ Internal Error] Data set list is already added. : " + list.getDataSetName());
    }

    dataSetLists.addElement(list);
    if (!list.isHidden()) {
      notHiddenCount++;
    }

  }

  /**
   * 이 모듈을 파일로 저장한다.
   * @param fileName
   */

  public final void send(String fileName) throws IOException {
    OZDataOutputStream cp_out = null;
    try {
      // The data stream is closed in finally even when writing fails, and it is flushed first on
      // success.
      FileOutputStream fout = new FileOutputStream(fileName);
      cp_out = new OZDataOutputStream(new BufferedOutputStream(fout));
      send(cp_out);
      cp_out.flush();
    } finally {
      if (cp_out != null) {
        cp_out.close();
      }
    }
  }

  /**
   * 파일로부터 이 모듈을 읽어 들인다.
   * @param fileName
   */

  public final void read(String fileName) throws IOException {
    OZDataInputStream cp_in = null;
    try {
      FileInputStream fin = new FileInputStream(fileName);
      // The stream is closed in finally whether or not reading succeeds.
      cp_in = new OZDataInputStream(new BufferedInputStream(fin));
      read(cp_in);
    } finally {
      if (cp_in != null) {
        cp_in.close();
      }
    }
  }

  /**
   * 이 모듈을 전송 하는데 사용된다.
   * @param cp_out
   */
  public void send(OZDataOutputStream cp_out) throws IOException {
    cp_out.writeUTF2("OZBINDEDDATAMODULE");

    cp_out.writeInt(1910);

    cp_out.writeUTF2(tag);

    // Lists that are not hidden are counted in a first pass because the count must come before
    // their data; the second pass writes them in insertion order.
    int size = dataSetLists.size();
    int writeCount = 0;
    for (int i = 0; i < size; i++) {
      if (!((BCSetList) dataSetLists.elementAt(i)).isHidden()) {
        writeCount++;
      }
    }
    cp_out.writeInt(writeCount);
    for (int i = 0; i < size; i++) {
      BCSetList sl = (BCSetList) dataSetLists.elementAt(i);
      if (!sl.isHidden()) {
        sl.writeTo(cp_out);
      }
    }
  }

  public void read(OZDataInputStream cp_in) throws IOException {
    prefix = cp_in.readUTF2();

    // Prefix and version are checked before anything else is read, so a foreign or other-version
    // stream fails at once with a coded IOException.
    if (!"OZBINDEDDATAMODULE".equals(prefix)) {
      throw new IOException("[OZ Error Code : 150101] It's not SDM file.");
    }

    version = cp_in.readInt();

    if (version != 1910) {
      throw new IOException("[OZ Error Code : 150102] Invalid version of OZ Data Module Streaming. Expected 1910, but read " +
                            version);
    }

    tag = cp_in.readUTF2();

    int setListCount = cp_in.readInt();

    // Lists are read in stream order. A duplicate name makes addSetList throw RuntimeException,
    // and the lists already added stay in place.
    for (int i = 0; i < setListCount; i++) {
      BCSetList sl = new BCSetList();
      sl.readFrom(cp_in);
      addSetList(sl);
    }
  }

  public BCSetList getSetList(String name) {
    // Linear search that returns the first list whose name equals name, or null if none does; name
    // itself must not be null.
    int size = dataSetLists.size();
    for (int i = 0; i < size; i++) {
      BCSetList sl = (BCSetList) dataSetLists.elementAt(i);
      if (name.equals(sl.getDataSetName())) {
        return sl;
      }
    }

    return null;
  }

  public int GetSetListCount() {
    return dataSetLists.size();
  }

  public BCSetList getSetList(int index) {
    return (BCSetList) dataSetLists.elementAt(index);
  }

  public String GetPrefix() {
    // prefix and version are set only by read(), so on a module built in memory they stay null and
    // 0.
    return prefix;
  }

  public int GetVersion() {
    return version;
  }

  public String GetTag() {
    return tag;
  }

  public int GetNotHiddenListCount() {
    return notHiddenCount;
  }

  
}
