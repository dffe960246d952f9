package oz.dm.stream;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Data input from a file that a FOStream may still be writing. */
public class FIStream extends DMInputStream {

	private final RandomAccessFile file;

	public FIStream(String fileName) throws IOException {
		file = new RandomAccessFile(fileName, "r");
	}

	public synchronized int read() throws IOException {
		return file.read();
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	public void close() throws IOException {
		file.close();
	}

	/**
	 * Seeking past the end is allowed; the result says whether len bytes from pos exist yet, since
	 * the writer may still be appending.
	 */
	public synchronized boolean SetPos(int pos, int len) throws IOException {
		file.seek(pos);
		return pos + len <= file.length();
	}

	public synchronized byte[] GetBytes(int pos, int len) throws IOException {
		long cur = file.getFilePointer();
		byte[] b = new byte[len];
		file.seek(pos);
		file.readFully(b);
		// The read position is put back, and the lock keeps other reads from interleaving.
		file.seek(cur);
		return b;
	}
}
