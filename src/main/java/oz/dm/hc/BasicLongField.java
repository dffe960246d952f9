/*
 * Long field sent as a null-flag boolean then, when not null, a long; narrower getters cast and
 * keep the low bits, e.g. 4294967297L gives getInt 1, and float views may lose precision.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

public final class BasicLongField extends BasicField {
	long value;

	public BasicLongField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		isNull = inDMstream.readBoolean();
		if (isNull == false) {
			value = inDMstream.readLong();
		} else {
			// Null resets value to 0, which every getter then returns.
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
		return (int) value;
	}

	public long getLong() {
		return value;
	}

	public float getFloat() {
		return (float) value;
	}

	public double getDouble() {
		return (double) value;
	}

}
