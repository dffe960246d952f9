package oz.dm.stream;

import java.io.ByteArrayInputStream;

/** Byte array read from any position, under a DIStream. */
public class BAIStream extends ByteArrayInputStream {

	public BAIStream(byte[] buf) {
		super(buf);
	}

	/** Moves the read position to pos; true when len bytes from there are in the array. */
	public synchronized boolean SetPos(int pos, int len) {
		// The position is clamped into 0..count, but the result tells whether the whole range
		// fits: with count 10, SetPos(8, 4) places at 8 and returns false.
		this.pos = Math.min(Math.max(pos, 0), count);
		return pos >= 0 && pos + len <= count;
	}

	public synchronized byte[] GetBytes(int pos, int len) {
		if (pos < 0 || len < 0 || pos + len > count)
			throw new IndexOutOfBoundsException("pos " + pos + ", len " + len + ", size " + count);
		byte[] b = new byte[len];
		System.arraycopy(buf, pos, b, 0, len);
		return b;
	}
}
