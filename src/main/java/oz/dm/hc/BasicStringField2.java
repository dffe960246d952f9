package oz.dm.hc;

import java.io.IOException;

import oz.dm.stream.DMInputStream;

/**
 * Has no separate null flag, so an empty string and null cannot be told apart.
 */
public final class BasicStringField2 extends BasicField {
	String value;

	public BasicStringField2(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		value = inDMstream.readUTF2(); // null 인지 여부는 string 을 비교해서 알 수 있다.
		// Empty string is taken as null.
		isNull = "".equals(value);
	}

	public String getString() {
		return isNull ? NULL_MARK : value;
	}

}
