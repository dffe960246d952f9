/*
 * Collects the binary records of one data set and moves them across a stream. Subclasses write
 * each column through dataBuffer, which is built on byteBuffer, inside fillData. The offsets only
 * line up if the caller calls next() after each record's writes and endup() once at the end, which
 * fixes the record start offsets in an array. send() writes the row count, the byte count, the
 * bytes and the offsets, plus a SHA digest when the owning list asks for signing. read() takes the
 * same layout back and checks the digest, after which GetRecordLength and GetRecordData cut single
 * records out of the buffer.
 */
package oz.dm.binded;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oz.framework.cp.io.OZDataOutputStream;

public abstract class BCAbstractDataSet implements BCDataSet {

    /**
     * 각 레코드의 Position을 담고 있는 벡터
     */
    protected Vector _recordPositions;


    /**
     * 각 레코드의 Position을 담고 있는 배열
     */
    protected int[] recordPositions;

    /**
     * 레코드 수를 나타낸다.
     */
    protected int rowCount;


    /**
     * 이 Binded DataSet이 속한 BCSetList 개체.
     */
    protected BCSetList list;


    /**
     * read()로 읽어 들인 레코드 데이터의 크기.
     */
    int rawDataSize;

    /**
     * 레코드 데이터를 기록하는 버퍼.
     */
    protected final _ByteBuffer byteBuffer = new _ByteBuffer(64);
    /**
     * dataBuffer is built on byteBuffer, so column values written through it land in the same
     * bytes whose position next() records and send() transmits.
     */
    protected final OZDataOutputStream dataBuffer = new OZDataOutputStream(byteBuffer);

    public abstract String fillData(ResultSet rs, String fieldName, int fieldType)
        throws SQLException, IOException;

    /**
     * Calculated values are accepted only by subclasses that override this method; the base
     * version always throws.
     */
    public String fillData(String calculatedValue, String fieldName, int fieldType)
        throws SQLException, IOException {
      throw new SQLException("fatal error: BCAbstractDataset.fillData must not be called!");
    }

    /**
     * 서브 클래스의 프로토콜 정보를 주어진 스트림에 출력한다.
     */
    public abstract void _write(PrintStream out);

    /**
     * The set registers itself with its list at construction, so list must not be null.
     */
    public BCAbstractDataSet(BCSetList list) {
      this.list = list;
      this.list.addDataSet(this);
    }

    /**
     * The first call (rowCount 0) starts a fresh vector holding offset 0 for the first record, and
     * every call then appends the buffer position reached after the record just written. Example:
     * records of 5 and 3 bytes give [0, 5] after the first call and [0, 5, 8] after the second.
     */
    public void next() {
      if (rowCount == 0) {
        _recordPositions = new Vector();
        _recordPositions.addElement(new Integer(0));
      }

      rowCount++;

      _recordPositions.addElement(new Integer(byteBuffer.getPosition()));
    }

    public void endup() {
      // _recordPositions 벡터를 recordPositions 배열로 옮긴다.
      recordPositions = new int[rowCount];
      for (int i = 0; i < rowCount; i++) {
        recordPositions[i] = ((Integer) _recordPositions.elementAt(i)).intValue();
      }
    }

    public final int getDataSize() {
      return byteBuffer.size();
    }

    public abstract String encode(String source);

    public final byte[] getByteBuffer() {
      return byteBuffer.getBytes();
    }

    /**
     * Stream layout: row count, byte count, the raw bytes, one int start offset per row, and
     * optionally the digest length and digest. recordPositions must already be filled by endup()
     * or read() whenever rowCount is above zero.
     */
    public final void send(DataOutputStream cp_out) throws IOException {
      cp_out.writeInt(rowCount);
      cp_out.writeInt(byteBuffer.size());
      cp_out.write(byteBuffer.getBytes(), 0, byteBuffer.size());

      for (int i = 0; i < rowCount; i++) {
        cp_out.writeInt(recordPositions[i]);
      }

      /**
       * 서명 옵션이 켜져 있으면 전송되는 데이터의 SHA 다이제스트를 첨부한다.
       */
      if (list.isDoSign()) {
        // The digest covers only the record bytes, not the counts or offsets, and it is also kept
        // in the digest field.
        digest = computeDigest();
        cp_out.writeInt(digest.length);
        cp_out.write(digest);
      }
    }

    public final void read(DataInputStream cp_in) throws IOException {

      // Must mirror send(). Both counts are checked for negative values before any array is sized
      // from them.
      rowCount = cp_in.readInt();
      this.rawDataSize = cp_in.readInt();
      if (rowCount < 0 || rawDataSize < 0) {
        throw new IOException("[OZ Error Code : 150001] Invalid data size: rows=" + rowCount + ", size=" + rawDataSize);
      }
      byte[] b = new byte[rawDataSize];
      // 요청한 길이만큼 모두 읽는다.
      readup(cp_in, b, 0, rawDataSize);
      // The buffer is replaced by the received bytes, so the digest below is computed over exactly
      // what was read.
      byteBuffer.setBytes(b);

      recordPositions = new int[rowCount];

      for (int i = 0; i < rowCount; i++) {
        recordPositions[i] = cp_in.readInt();
      }

      if (list.isDoSign()) {
        int digestLen = cp_in.readInt();

        // The digest is recomputed before the sent one is read, so a length mismatch is rejected
        // without consuming the digest bytes.
        byte[] computedDigest = computeDigest();

        if (digestLen != computedDigest.length) {
          throw new IOException("[OZ Error Code : 150001] The data has modified illegally.");
        }

        digest = new byte[digestLen];

        readup(cp_in, digest, 0, digestLen);

        if (!arraysEqual(digest, computedDigest)) {
          throw new IOException("[OZ Error Code : 150001] The data has modified illegally.");
        }
      }
    }

    protected final void readup(InputStream is, byte[] b, int off, int len) throws IOException {
      int vacuumedLen = 0;
      int ret;
      // A single read may return fewer bytes than asked, so this keeps filling the rest of b.
      // Example: len 10 met by reads of 6 and 4 finishes in two passes. A -1 before len bytes
      // arrive means the stream ended early.
      while (vacuumedLen < len) {
        ret = is.read(b, off + vacuumedLen, len - vacuumedLen);
        if (ret < 0) {
          throw new IOException("[OZ Error Code : 150001] Can't read more from I/O.");
        }
        vacuumedLen += ret;
      }
    }

    /**
     * 스트림 전체를 임시 버퍼에 읽은 뒤, 길이와 함께 기록한다.
     */
    protected final void writeInputStream(InputStream in) throws IOException {
      if (in == null) {  // is null인 경우, 리턴되는 len은 0이되게 한다.
        dataBuffer.writeInt(0);
      } else {
        // The whole stream is gathered first because its length has to be written before its
        // bytes; the result is an int length followed by that many bytes.
        _ByteBuffer bb = new _ByteBuffer(1024);
        int len = 0;
        byte[] buf = new byte[1024];
        while ( (len = in.read(buf)) != -1) {
          bb.write(buf, 0, len);
        }
        int size = bb.size();
        byte[] bytes = bb.getBytes();
        dataBuffer.writeInt(size);
        dataBuffer.write(bytes, 0, size);
      }
    }

    /**
     * 주어진 길이를 기록한 뒤, 스트림 내용을 그대로 기록한다.
     */
    private byte[] rb = null;

    /**
     * Takes the length from the caller and writes it as the prefix. It then copies the stream
     * straight into dataBuffer in 1024-byte chunks through the reused rb array, without a second
     * in-memory copy. A zero length writes only the 0 prefix and reads nothing.
     */
    protected final void writeInputStream(int length, InputStream in) throws IOException {

      if (length == 0 || in == null) { // is null인 경우, 리턴되는 len은 0이되게 한다.
        dataBuffer.writeInt(0);
      } else {
        dataBuffer.writeInt(length);

        int len = 0;
        if (rb == null) {
          rb = new byte[1024];
        }
        while ( (len = in.read(rb)) != -1) {
          dataBuffer.write(rb, 0, len);
        }
      }
    }

    /**
     * Reader의 내용을 모두 읽어 문자열로 기록한다.
     */
    private char[] cb = null;

    /**
     * Writes a boolean flag first: true when length is 0 or the reader is null, so empty text
     * reads back the same as null. Otherwise it writes false, then the whole text run through the
     * subclass's encode() as UTF2.
     */
    protected final void writeReader(long length, Reader in) throws IOException {
      if (length == 0L || in == null) {
        dataBuffer.writeBoolean(true);
      } else {
        if (cb == null) {
          cb = new char[1024];
        }
        int len = 0;
        StringBuffer textBuffer = new StringBuffer();

        while ( (len = in.read(cb, 0, cb.length)) != -1) {
          textBuffer.append(cb, 0, len);
        }

        // The reader is closed here after it is drained, and only on this branch.
        in.close();
        dataBuffer.writeBoolean(false);
        dataBuffer.writeUTF2(encode(textBuffer.toString()));
      }

    }

    public int GetRowCount() {
      return rowCount;
    }

    /**
     * A record's length is the gap to the next start offset, and the last record runs to
     * rawDataSize, which only read() sets. Example: offsets [0, 5] with rawDataSize 8 give 5 for
     * index 0 and 3 for index 1.
     */
    public int GetRecordLength(int index) {
      if (rowCount == 0) {
        return 0;
      }

      int ret = 0;
      if (index < rowCount - 1) {
        ret = recordPositions[index + 1] - recordPositions[index];
      } else {
        ret = rawDataSize - recordPositions[rowCount - 1];
      }
      return ret;
    }

    /**
     * Filled on the first GetRecordData call and reused by later calls.
     */
    byte[] cachedBytes = null;

    /**
     * Copies len bytes from the record's start offset into a new array; passing
     * GetRecordLength(index) as len yields exactly one record. Returns null when there are no
     * rows.
     */
    public byte[] GetRecordData(int index, int len) {
      if (rowCount == 0) {
        return null;
      }

      if (cachedBytes == null) {
        cachedBytes = byteBuffer.getBytes();
      }
      byte[] b = new byte[len];
      System.arraycopy(cachedBytes, recordPositions[index], b, 0, len);
      return b;
    }

    public int GetRawDataSize() {
      return rawDataSize;
    }

    /**
     * 데이터의 무결성 검사를 위한 변수와 메쏘드들
     */

    private byte[] digest;

    /**
     * Hashes the current buffer contents with the SHA algorithm. A missing algorithm is raised as
     * IOException, so callers handle it like any other stream error.
     */
    private byte[] computeDigest() throws IOException {
      try {
        MessageDigest md = MessageDigest.getInstance("SHA");

        md.reset();
        md.update(byteBuffer.getBytes());

        return md.digest();
      } catch (NoSuchAlgorithmException e) {
        throw new IOException("[OZ Internal Error] There is no sign algorithm.");
      }
    }

    /**
     * Compares the lengths, then each byte, and returns false at the first difference; a null
     * argument throws instead of returning false.
     */
    private boolean arraysEqual(byte[] b1, byte[] b2) {
      if (b1 == null) {
        throw new RuntimeException("[OZ Internal Error]. B1 is null");
      }
      if (b2 == null) {
        throw new RuntimeException("[OZ Internal Error]. B2 is null");
      }
      int b1Len = b1.length;
      if (b1Len != b2.length) {
        return false;
      }

      for (int i = 0; i < b1Len; i++) {
        if (b1[i] != b2[i]) {
          return false;
        }
      }

      return true;
    }

  }
