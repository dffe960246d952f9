/*
 * Wraps an output stream so that a fixed four-byte header comes before the first data written.
 * Each write method emits the header if it is still pending, then passes the data through
 * unchanged.
 */
package oz.server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class HeaderOutputStream extends FilterOutputStream {

	/**
	 * Cleared after the first write, so each stream instance writes the header at most once.
	 */
	boolean headerPending = true;
	final MessageHandler owner;

	HeaderOutputStream(MessageHandler owner, OutputStream out) {
		super(out);
		this.owner = owner;
	}

	// Writes the 4-byte big-endian header once before the first data
	private void writeHeader() throws IOException {
		if (this.headerPending) {
			int headerNumber = 10003;
			// Bytes go out most significant first, which gives big-endian order.
			super.write(headerNumber >>> 24 & 0xFF);
			super.write(headerNumber >>> 16 & 0xFF);
			super.write(headerNumber >>> 8 & 0xFF);
			super.write(headerNumber >>> 0 & 0xFF);
			this.headerPending = false;
		}
	}

	public void write(int b) throws IOException {
		writeHeader();
		super.write(b);
	}

	public void write(byte[] b) throws IOException {
		writeHeader();
		super.write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		writeHeader();
		super.write(b, off, len);
	}
}
