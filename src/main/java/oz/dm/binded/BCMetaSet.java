/*
 * Holds a data set's data-field and calculated-field descriptors and writes or reads them as two
 * count-prefixed sequences, data fields first. Both arrays must be set before send2 is called.
 */
package oz.dm.binded;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public final class BCMetaSet {

  private BCBasicField[] dataFields;
  private BCBasicField[] calcFields;

  BCMetaSet() {
  }

  void setDataFields(BCBasicField[] dataFields) {
    this.dataFields = dataFields;
  }

  void setCalcFields(BCBasicField[] calcFields) {
    this.calcFields = calcFields;
  }

  public BCBasicField[] getDataFields() {
    return dataFields;
  }

  public BCBasicField[] getCalcFields() {
    return calcFields;
  }

  void send2(OZDataOutputStream cp_out) throws IOException {
    // Each field writes itself through BCBasicField.send, so the count prefixes are the only
    // framing added here.
    int size = dataFields.length;

    cp_out.writeInt(size);
    for (int i = 0; i < size; i++) {
      dataFields[i].send(cp_out);
    }

    size = calcFields.length;
    cp_out.writeInt(size);
    for (int i = 0; i < size; i++) {
      calcFields[i].send(cp_out);
    }
  }

  void read(OZDataInputStream cp_in) throws IOException {
    // Follows send2's order. A negative count is rejected before an array is sized from it, and
    // each field is rebuilt by BCBasicField.read.
    int fieldLen = cp_in.readInt();
    if (fieldLen < 0) {
      throw new IOException("[OZ Error Code : 150001] Invalid field count: " + fieldLen);
    }
    dataFields = new BCBasicField[fieldLen];
    for (int i = 0; i < fieldLen; i++) {
      dataFields[i] = BCBasicField.read(cp_in);
    }

    fieldLen = cp_in.readInt();
    if (fieldLen < 0) {
      throw new IOException("[OZ Error Code : 150001] Invalid field count: " + fieldLen);
    }
    calcFields = new BCBasicField[fieldLen];
    for (int i = 0; i < fieldLen; i++) {
      calcFields[i] = BCBasicField.read(cp_in);
    }
  }
}
