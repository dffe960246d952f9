package oz.framework.cp.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Base for protocol responses. A response is written by the server as its class name, then the
 * environment and its own body; the client reads the class name, creates the class by that name
 * and lets it read the rest (see OZAPIChannel.receiveMessageWithoutCloseSocket).
 */
public abstract class OZCPResponseAbstract extends OZCPMessageAbstract {

  public OZCPResponseAbstract() {
    super();
  }

  /**
   * Reads the body that follows the class name: the environment first, then the response's own
   * fields.
   */
  public abstract void read(OZDataInputStream istream) throws IOException,
      OZCPException;

  /**
   * Writes the class name, the environment and the response's own fields.
   */
  public abstract void write(OZDataOutputStream ostream) throws IOException,
      OZCPException;

  /**
   * Writes a stream for a client that already holds its first cachedLength bytes (the client's
   * local cache of an earlier download): the bytes after those, as an item (int count, then the
   * bytes), which StreamUtil.readItem reads. A cachedLength of 0 sends the whole stream; a null
   * stream is sent as an empty item. The stream is closed.
   */
  protected void writeStream(OZDataOutputStream out, InputStream in, int cachedLength)
      throws IOException {
    // The reader cannot tell a null stream from an empty one.
    if (in == null) {
      out.writeInt(0);
      return;
    }
    // The whole stream is held in memory, because its length must be written before its bytes.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      byte[] buff = new byte[4096];
      int count;
      while ((count = in.read(buff)) >= 0) {
        bos.write(buff, 0, count);
      }
    } finally {
      // Closed even when reading fails.
      in.close();
    }
    byte[] data = bos.toByteArray();
    // The skip is clamped to 0..length. For example, 10000 bytes with cachedLength 4096 writes the
    // count 5904 followed by bytes 4096 to 9999. A negative cachedLength sends everything, and one
    // past the end sends an empty item.
    int skip = Math.max(0, Math.min(cachedLength, data.length));
    out.writeInt(data.length - skip);
    out.write(data, skip, data.length - skip);
  }
}
