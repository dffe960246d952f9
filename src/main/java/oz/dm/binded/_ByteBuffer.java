package oz.dm.binded;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Growing buffer of a binded data set's record data. */
final class _ByteBuffer extends ByteArrayOutputStream {

  _ByteBuffer(int size) {
    super(size);
  }

  /** Offset at which the next byte goes. */
  synchronized int getPosition() {
    return count;
  }

  /** A copy of the data. */
  synchronized byte[] getBytes() {
    // A copy, so the caller may change it without touching the buffer.
    return Arrays.copyOf(buf, count);
  }

  /** Replaces the data with b. */
  synchronized void setBytes(byte[] b) {
    // Keeps b itself, not a copy, so the caller must not change b afterwards.
    buf = b;
    count = b.length;
  }
}
