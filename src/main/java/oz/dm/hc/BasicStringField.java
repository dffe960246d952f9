/*
 * String field sent as a null-flag boolean then, when not null, a readUTF2 string; a null field
 * gives NULL_MARK from getString and null from getBytes.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

public final class BasicStringField extends BasicField {
	private String value;

	public BasicStringField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		isNull = inDMstream.readBoolean();
		if (isNull == false) {
			value = inDMstream.readUTF2();
		} else {
			value = null;
		}
	}

	public String getString() {
		return isNull ? NULL_MARK : value;
	}

	public byte[] getBytes() {
		if (isNull == true) {
			return null;
		}
		// String.getBytes() encodes with the platform default charset.
		return value.getBytes();
	}

}
