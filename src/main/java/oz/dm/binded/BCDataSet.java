package oz.dm.binded;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Rows of one binded data set: record data with the position of each record. */
public interface BCDataSet {

  String getProtocolName();

  int GetRowCount();

  int GetRawDataSize();

  /** Bytes of record data written so far. */
  int getDataSize();

  int GetRecordLength(int index);

  byte[] GetRecordData(int index, int len);

  /**
   * send and read must keep the same layout, or the other side reads shifted data.
   */
  void send(DataOutputStream cp_out) throws IOException;

  void read(DataInputStream cp_in) throws IOException;
}
