package oz.dm.stream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Input end of a data module's raw data: a data input that can be placed at a record's offset.
 * Strings are read as by OZDataInputStream.readUTF2.
 */
public abstract class DMInputStream extends InputStream implements DataInput {

	/**
	 * Wraps this stream itself, so every DataInput method reads through the subclass's read
	 * methods and follows SetPos.
	 */
	private final DataInputStream data = new DataInputStream(this);

	/**
	 * Places the stream at pos. Returns whether len bytes from pos are already there to read
	 * (a reader agent may still be writing them).
	 */
	public abstract boolean SetPos(int pos, int len) throws IOException;

	/** len bytes starting at pos; the read position is left where it was. */
	public abstract byte[] GetBytes(int pos, int len) throws IOException;

	public String readUTF2() throws IOException {
		// A 4-byte big-endian length, then that many UTF-8 bytes; a negative length gives null and
		// 0 gives "". E.g. 00 00 00 02 'h' 'i' reads "hi".
		int len = readInt();
		if (len < 0)
			return null;
		byte[] b = new byte[len];
		// EOFException when fewer bytes remain, e.g. when the writer hasn't got that far.
		readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	public void readFully(byte[] b) throws IOException { data.readFully(b); }
	public void readFully(byte[] b, int off, int len) throws IOException { data.readFully(b, off, len); }
	public int skipBytes(int n) throws IOException { return data.skipBytes(n); }
	public boolean readBoolean() throws IOException { return data.readBoolean(); }
	public byte readByte() throws IOException { return data.readByte(); }
	public int readUnsignedByte() throws IOException { return data.readUnsignedByte(); }
	public short readShort() throws IOException { return data.readShort(); }
	public int readUnsignedShort() throws IOException { return data.readUnsignedShort(); }
	public char readChar() throws IOException { return data.readChar(); }
	public int readInt() throws IOException { return data.readInt(); }
	public long readLong() throws IOException { return data.readLong(); }
	public float readFloat() throws IOException { return data.readFloat(); }
	public double readDouble() throws IOException { return data.readDouble(); }
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException { return data.readLine(); }
	/**
	 * The standard form with a 2-byte length and modified UTF-8, not readUTF2's.
	 */
	public String readUTF() throws IOException { return data.readUTF(); }
}
