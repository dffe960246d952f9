package oz.dm.stream;

import java.io.IOException;
import java.io.InputStream;

/** Data input over a memory stream: a BAIStream or a PIStream, both placeable by offset. */
public class DIStream extends DMInputStream {

	private final InputStream in;

	public DIStream(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// The DataInput methods of DMInputStream read through these, so they follow the inner
		// stream's position.
		return in.read(b, off, len);
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	public boolean SetPos(int pos, int len) throws IOException {
		// Only a PIStream or a BAIStream can be placed; any other stream fails with IOException
		// rather than reading from the wrong offset.
		if (in instanceof PIStream)
			return ((PIStream) in).SetPos(pos, len);
		if (in instanceof BAIStream)
			return ((BAIStream) in).SetPos(pos, len);
		throw new IOException("the position of " + in.getClass().getName() + " can't be set");
	}

	public byte[] GetBytes(int pos, int len) throws IOException {
		if (in instanceof PIStream)
			return ((PIStream) in).GetBytes(pos, len);
		if (in instanceof BAIStream)
			return ((BAIStream) in).GetBytes(pos, len);
		throw new IOException("the bytes of " + in.getClass().getName() + " can't be read back");
	}
}
