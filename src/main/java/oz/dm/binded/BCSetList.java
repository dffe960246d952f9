/*
 * Holds the ordered data sets that share one data-set name, one field layout (the BCMetaSet) and
 * one streaming protocol, and moves them to and from a stream. addDataSet appends a set and
 * records its protocol name; readFrom reads that name back before anything else, because
 * createDataSet uses it to choose between BCUTFSet and BCByteArraySet. writeTo emits name,
 * protocol, meta set, a count and each set's own output, and readFrom consumes exactly that order,
 * so the two must change together. The encode and decode settings feed updatePassThrough, which
 * decides whether convert rewrites strings or returns them untouched.
 */
package oz.dm.binded;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.StringUtil2;

public final class BCSetList {
  private String        dataSetName;
  private Vector        dataSets;
  private BCMetaSet     metaSet;
  private String        protocolName;
  private boolean       doSign     = false;
  private boolean       hidden     = false;
  /**
   * Starts true so convert returns input unchanged until both encodeSet and decodeSet are set to
   * different, non-empty values; each setter recomputes it.
   */
  private boolean       passThrough = true;
  private String        encodeSet;
  private String        decodeSet;

  public BCSetList() {
    this.dataSets = new Vector();
    this.metaSet = new BCMetaSet();
  }

  public BCSetList(String dataSetName) {
    this();
    this.dataSetName = dataSetName;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setDoSign(boolean doSign) {
    this.doSign = doSign;
  }

  public void setFieldInfo(BCBasicField[] dataFields, BCBasicField[] calcFields) {
    metaSet.setDataFields(dataFields);
    metaSet.setCalcFields(calcFields);
  }

  public void setEncodeSet(String encodeSet) {
    this.encodeSet = encodeSet;
    updatePassThrough();
  }

  public void setDecodeSet(String decodeSet) {
    this.decodeSet = decodeSet;
    updatePassThrough();
  }

  void addDataSet(BCDataSet dataSet) {
    dataSets.addElement(dataSet);
    // The list keeps the protocol of the most recently added set, and writeTo sends only this one
    // name for all sets.
    this.protocolName = dataSet.getProtocolName();
  }

  public int size() {
    return dataSets.size();
  }

  public BCDataSet getDataSet(int index) {
    return (BCDataSet)dataSets.elementAt(index);
  }

  boolean isDoSign() {
    return doSign;
  }

  boolean isHidden() {
    return hidden;
  }

  public String getDataSetName() {
    return dataSetName;
  }

  public BCMetaSet getMetaSet() {
    return metaSet;
  }

  /**
   * Adds up getDataSize of every set into a long.
   */
  long getTotalDataSize() {
    long totalDataSize = 0;
    BCDataSet ds;
    int size = size();

    for(int i=0; i<size; i++) {
      ds = (BCDataSet)dataSets.elementAt(i);
      totalDataSize += ds.getDataSize();
    }

    return totalDataSize;
  }

  /**
   * Layout: name, protocol, meta set, an int count, then each set's send output in index order;
   * readFrom depends on this exact sequence.
   */
  void writeTo(OZDataOutputStream dos) throws IOException {
    dos.writeUTF2(dataSetName);
    dos.writeUTF2(protocolName);

    metaSet.send2(dos);

    int size = size();
    dos.writeInt(size);

    for(int i=0; i<size; i++) {
      BCDataSet ds = (BCDataSet)dataSets.elementAt(i);
      ds.send(dos);
    }
  }

  void readFrom(OZDataInputStream dis) throws IOException, RuntimeException {
    dataSetName = dis.readUTF2();
    // Must be read before the loop below, since createDataSet picks the set class from
    // protocolName.
    protocolName = dis.readUTF2();

    metaSet.read(dis);

    int dataSetCount = dis.readInt();
    BCDataSet ds;

    // An unknown or missing protocol name makes createDataSet throw, which stops the read partway.
    for(int i=0; i<dataSetCount; i++) {
      ds = createDataSet();
      ds.read(dis);
    }
  }

  /**
   * Null stays null. Example: with encodeSet "A" and decodeSet "A", passThrough is true and the
   * string comes back unchanged; with "A" and "B" it goes through StringUtil2.convertEncoding.
   */
  String convert(String s) {
    if (s == null) {
      return null;
    }
    if (passThrough) {
      return s;
    }

    return StringUtil2.convertEncoding(s, encodeSet, decodeSet);
  }

  private BCDataSet createDataSet() throws RuntimeException {
    if (protocolName == null) {
      throw new RuntimeException("[OZ Internal Error]. Protocol is null");
    } else {
      if (protocolName.equals(BCUTFSet.PROTOCOL_NAME)) {
        return new BCUTFSet(this);
      } else if (protocolName.equals("ByteArraySet")) {
        return new BCByteArraySet(this);
      } else {
        throw new RuntimeException("[OZ Internal Error]. Invalid Bind Streaming Protocol name : " + protocolName);
      }
    }
  }

  /**
   * Conversion is turned on only when both names are non-empty and differ; e.g. encodeSet "X" with
   * decodeSet "" keeps passThrough true.
   */
  private void updatePassThrough() {
    if ( (encodeSet == null) || (encodeSet.equals("")) ) {
      passThrough = true;
      return;
    }

    if ( (decodeSet == null) || (decodeSet.equals("")) ) {
      passThrough = true;
      return;
    }

    if (decodeSet.equals(encodeSet)) {
      passThrough = true;
    } else {
      passThrough = false;
    }
  }
  
/**
 * Gives the same result as size().
 */
public int GetDataSetCount(){
	return dataSets.size();
}
  
public String getProtocolName(){
	return protocolName;
}
}
