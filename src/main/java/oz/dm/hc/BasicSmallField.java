/*
 * Short field sent as a four-byte int, where Integer.MIN_VALUE marks null instead of a separate
 * flag; the int is narrowed to a short and the getters cast from that.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

public final class BasicSmallField extends BasicField {
	short value;

	public BasicSmallField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		int tmp = inDMstream.readInt();
		isNull = (tmp == Integer.MIN_VALUE);
		if (isNull == true) {
			value = 0;
		} else {
			// The cast keeps the low 16 bits, e.g. 70000 becomes 4464.
			value = (short) tmp;
		}
	}

	public String getString() {
		return String.valueOf(value);
	}

	public byte getByte() {
		return (byte) value;
	}

	public short getShort() {
		return value;
	}

	public int getInt() {
		return (int) value;
	}

	public long getLong() {
		return (long) value;
	}

	public float getFloat() {
		return (float) value;
	}

	public double getDouble() {
		return (double) value;
	}

}
