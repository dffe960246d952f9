package oz.dm.stream;

import java.io.ByteArrayOutputStream;

/** Growing byte buffer behind a DOStream; its bytes stay readable after close. */
public class BAOStream extends ByteArrayOutputStream {

	public BAOStream() {
		super();
	}

	public BAOStream(int size) {
		super(size);
	}

	/** len bytes of the buffer starting at pos. */
	public synchronized byte[] GetBytes(int pos, int len) {
		// Bytes past count are not written data and are never returned.
		if (pos < 0 || len < 0 || pos + len > count)
			throw new IndexOutOfBoundsException("pos " + pos + ", len " + len + ", size " + count);
		byte[] b = new byte[len];
		// A copy, so later writes don't change what was returned.
		System.arraycopy(buf, pos, b, 0, len);
		return b;
	}
}
