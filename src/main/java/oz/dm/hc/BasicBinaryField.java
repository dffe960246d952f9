/*
 * Holds a binary field read from a stream as an int length followed by that many bytes, where
 * length 0 marks null. The getters return the raw bytes, a String built from them, or a stream
 * over them.
 */
package oz.dm.hc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.dm.stream.DMInputStream;

public final class BasicBinaryField extends BasicField {
	private byte[] bytes;

	public BasicBinaryField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		int length = inDMstream.readInt();
		isNull = (length == 0);

		if (isNull() == false) {
			if (length < 0) {
				throw new IOException("[Field:" + getFieldName() + "] Invalid length " + length);
			}
			// Reads in blocks of at most 8192 bytes, so a large stated length is not allocated up
			// front; e.g. length 20000 takes reads of 8192, 8192 and 3616.
			int chunk = Math.min(length, 8192);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk);
			byte[] block = new byte[chunk];
			int n = 0;
			while (n < length) {
				int r = inDMstream.read(block, 0, Math.min(block.length, length - n));
				if (r <= 0) {
					break;
				}
				buffer.write(block, 0, r);
				n += r;
			}
			bytes = buffer.toByteArray();
			// A stream that ends early stops the loop, and the short count is reported here after
			// bytes has already taken the partial data.
			if (n != length) {
				String errMsg = "[Field:" + getFieldName() + "] Read " + n + "bytes, but the expected is "
						+ length;
				throw new IOException(errMsg);
			}
		} else {
			bytes = null;
		}
	}

	public String getString() {
		return isNull ? null : new String(bytes);
	}

	public InputStream getInputStream() {
		return isNull ? null : new ByteArrayInputStream(bytes);
	}

	public byte[] getBytes() {
		return bytes;
	}

}
