package oz.dm.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Data output into a file. An existing file is kept and written on at its end, unless SetPos
 * moves the position; size() is the position at which the next byte goes.
 */
public class FOStream extends DMOutputStream {

	private final RandomAccessFile file;

	public FOStream(String fileName) throws IOException {
		this(new RandomAccessFile(fileName, "rw"));
	}

	private FOStream(final RandomAccessFile file) throws IOException {
		// Writes go straight to the file at its current position.
		super(new OutputStream() {
			public void write(int b) throws IOException {
				file.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				file.write(b, off, len);
			}

			public void close() throws IOException {
				file.close();
			}
		});
		this.file = file;
		// Appends: writing starts at the current end, and written (what size() reports) starts at
		// the file length, so offsets are file offsets.
		file.seek(file.length());
		written = (int) file.length();
	}

	/** Moves the write position to pos; true when the file already holds len bytes from there. */
	public synchronized boolean SetPos(int pos, int len) throws IOException {
		// Flushed before seeking, so held-back bytes land at the old position.
		flush();
		file.seek(pos);
		// size() now reports pos, the offset where the next record starts.
		written = pos;
		return pos + len <= file.length();
	}

	public byte[] GetBytes() throws IOException {
		flush();
		return GetBytes(0, (int) file.length());
	}

	public synchronized byte[] GetBytes(int pos, int len) throws IOException {
		flush();
		// The write position is restored after reading, so later writes go on where they were.
		long cur = file.getFilePointer();
		byte[] b = new byte[len];
		file.seek(pos);
		file.readFully(b);
		file.seek(cur);
		return b;
	}
}
