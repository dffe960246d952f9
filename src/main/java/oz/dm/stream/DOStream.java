package oz.dm.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Data output over a memory stream: a BAOStream (its own buffer) or a POStream (a buffer shared
 * with readers through a PIStream).
 */
public class DOStream extends DMOutputStream {

	public DOStream(OutputStream out) {
		super(out);
	}

	public byte[] GetBytes() throws IOException {
		// Flushed first, so nothing still held back by the data stream is missing.
		flush();
		if (out instanceof BAOStream)
			return ((BAOStream) out).toByteArray();
		// A POStream sink has no toByteArray; its bytes are copied from 0 to size().
		return GetBytes(0, size());
	}

	public byte[] GetBytes(int pos, int len) throws IOException {
		flush();
		if (out instanceof BAOStream)
			return ((BAOStream) out).GetBytes(pos, len);
		if (out instanceof POStream)
			return ((POStream) out).getSink().GetBytes(pos, len);
		throw new IOException("the bytes of " + out.getClass().getName() + " can't be read back");
	}
}
