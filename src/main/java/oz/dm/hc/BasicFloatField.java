/*
 * Float field sent as a null-flag boolean followed, only when not null, by a float; numeric
 * getters cast it, so integer views truncate, e.g. 2.7f gives getInt 2.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

public final class BasicFloatField extends BasicField {
	float value;

	public BasicFloatField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		isNull = inDMstream.readBoolean();
		if (isNull == false) {
			value = inDMstream.readFloat();
		} else {
			// Null leaves value at 0, so getters return 0 and getString returns "0.0".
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
		return value;
	}

	public double getDouble() {
		return (double) value;
	}

}
