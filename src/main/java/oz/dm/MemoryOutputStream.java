package oz.dm;

import java.io.ByteArrayOutputStream;

/** Growing byte buffer whose backing array can be read without a copy. */
public class MemoryOutputStream extends ByteArrayOutputStream {

	public MemoryOutputStream() {
		super();
	}

	/** The backing array; only its first size() bytes are data. */
	public synchronized byte[] getBuffer() {
		// The live array, not a copy: later writes may change it or move the data to a new array.
		return buf;
	}
}
