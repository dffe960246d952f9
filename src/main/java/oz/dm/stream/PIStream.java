package oz.dm.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Memory buffer shared by a writer (through POStream) and readers (through DIStream), possibly
 * on other threads. Everything written stays, so readers may place themselves at any offset.
 */
public class PIStream extends InputStream {

	private byte[] buf;
	private int count = 0;
	private int pos = 0;

	public PIStream(int size) {
		// At least 16 bytes, even for a size of 0 or below.
		buf = new byte[Math.max(size, 16)];
	}

	synchronized void append(byte[] b, int off, int len) {
		if (count + len > buf.length) {
			// Doubles, or grows to exactly what is needed when that is more: 16 bytes holding 10,
			// with 30 appended, becomes 40.
			byte[] nb = new byte[Math.max(buf.length * 2, count + len)];
			System.arraycopy(buf, 0, nb, 0, count);
			buf = nb;
		}
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/** Count of bytes written so far. */
	public synchronized int size() {
		return count;
	}

	public synchronized int read() {
		return (pos < count) ? (buf[pos++] & 0xff) : -1;
	}

	public synchronized int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		// -1 only means nothing is written past pos yet; more may still be appended.
		if (pos >= count)
			return -1;
		int n = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public synchronized int available() {
		return count - pos;
	}

	/** Moves the read position to pos; true when len bytes from there are already written. */
	public synchronized boolean SetPos(int pos, int len) {
		// A negative pos is clamped to 0 and reported as false. A pos past count is kept, and
		// reads return -1 until the writer catches up.
		this.pos = Math.max(pos, 0);
		return pos >= 0 && pos + len <= count;
	}

	public synchronized byte[] GetBytes(int pos, int len) throws IOException {
		if (pos < 0 || len < 0 || pos + len > count)
			throw new IOException("pos " + pos + ", len " + len + ", size " + count);
		byte[] b = new byte[len];
		System.arraycopy(buf, pos, b, 0, len);
		return b;
	}
}
