/*
 * Wraps an in-memory byte array as a read-only activation DataSource, so MIME body parts can read
 * it through a DataHandler; each getInputStream call returns a fresh stream over the same array,
 * and asking for an output stream always throws.
 */
package oz.scheduler.result;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

/**
 * Simple implementation of DataSource interface around a byte array.
 */
public class ByteArrayDataSource implements DataSource {
	private byte[] data; // data
	private String contentType; // content type

	public ByteArrayDataSource(byte[] data, String contentType) {
		this.data = data;
		this.contentType = contentType;
	}

	public ByteArrayDataSource(String data, String contentType) {
		try {
			// ISO-8859-1 turns each char below 256 into exactly one byte, so for such text the
			// array has one byte per char.
			this.data = data.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException ex) {
		}
		this.contentType = contentType;
	}

	public InputStream getInputStream() throws IOException {
		// Null data reaches here when the byte-array constructor was given null.
		if (this.data == null) {
			throw new IOException("no data");
		}
		return new ByteArrayInputStream(this.data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("cannot do this");
	}

	public String getContentType() {
		return this.contentType;
	}

	public String getName() {
		return "dummy";
	}
}
