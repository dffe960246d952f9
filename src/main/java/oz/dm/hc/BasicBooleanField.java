/*
 * Boolean field that reads one boolean from the stream; it is never null, because the constructor
 * clears isNull and readValue never sets it.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

public final class BasicBooleanField extends BasicField {
	boolean value;

	public BasicBooleanField(int type, int fieldType) {
		super(type, fieldType);
		isNull = false;
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		value = inDMstream.readBoolean();
	}

	public String getString() {
		return String.valueOf(value);
	}

	public boolean getBoolean() {
		return value;
	}

}
