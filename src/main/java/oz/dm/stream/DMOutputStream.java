package oz.dm.stream;

import java.io.IOException;
import java.io.OutputStream;

import oz.framework.cp.io.OZDataOutputStream;

/**
 * Output end of a data module's raw data: a protocol data stream (the same writeUTF2 and number
 * formats) that also hands back what was written, whole or by position, so that records can be
 * located by offset and length. size() is the offset at which the next record starts.
 */
public abstract class DMOutputStream extends OZDataOutputStream {

	/**
	 * The subclass picks the sink; GetBytes reads back from it.
	 */
	protected DMOutputStream(OutputStream out) {
		super(out);
	}

	/** All bytes written so far. */
	public abstract byte[] GetBytes() throws IOException;

	/** len bytes starting at pos. */
	public abstract byte[] GetBytes(int pos, int len) throws IOException;
}
