/*
 * Double field sent as a null-flag boolean followed, only when not null, by a double; the narrower
 * getters cast the value, so integer views truncate toward zero, e.g. 3.9 gives getInt 3.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

public final class BasicDoubleField extends BasicField {
	private double value;

	public BasicDoubleField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		isNull = inDMstream.readBoolean();
		if (isNull == false) {
			value = inDMstream.readDouble();
		} else {
			// Null leaves value at 0, so numeric getters return 0 and getString returns "0.0"
			// rather than NULL_MARK.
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
		return (long) value;
	}

	public float getFloat() {
		return (float) value;
	}

	public double getDouble() {
		return value;
	}

}
