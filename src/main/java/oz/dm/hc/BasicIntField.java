/*
 * Int field sent as a null-flag boolean then, when not null, an int; getters cast it, so getByte
 * keeps only the low 8 bits, e.g. 300 gives 44.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

public final class BasicIntField extends BasicField {
	int value;

	public BasicIntField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		isNull = inDMstream.readBoolean();
		if (isNull == false) {
			value = inDMstream.readInt();
		} else {
			// Null resets value to 0, which getString renders as "0".
			value = 0;
		}
	}

	public String getString() {
		return String.valueOf(value);
	}

	public byte getByte() {
		return (byte) value;
	}

	public short getShort() {
		return (short) value;
	}

	public int getInt() {
		return value;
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
