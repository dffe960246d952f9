/*
 * Abstract base for typed fields read from a DMInputStream: each subclass implements readValue to
 * fill its value and set isNull, and overrides the getters its type supports. The default getters
 * here parse getString(), returning null, 0 or false when the field is null, so a subclass that
 * only supplies getString still answers every getter. Write serializes the field's name, kinds and
 * parameter flag, not its value.
 */
package oz.dm.hc;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import oz.dm.stream.DMInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public abstract class BasicField implements HCField {
	public static final boolean NULL_FLAG = true;

	public static final boolean NOT_NULL_FLAG = false;

	public static final String NULL_MARK = "";

	protected int fieldType; // string, int, ...

	protected int type; // calc or data

	private String fieldName;

	private boolean isParameter;

	/**
	 * Starts true; subclasses set it in readValue, except the boolean field, which clears it in
	 * its constructor.
	 */
	protected boolean isNull = true;

	public BasicField(int type, int fieldType) {
		this.type = type;
		this.fieldType = fieldType;
	}
	
	public final String getName() {
		return getFieldName();
	}

	public final void setFieldName(String nameStr) {
		this.fieldName = nameStr;
	}

	public final String getFieldName() {
		return fieldName;
	}

	public final int getType() {
		return type;
	}

	public final int getFieldType() {
		return fieldType;
	}

	public final boolean isNull() {
		return isNull;
	}

	/* get primitive */
	public InputStream getInputStream() {
		return null;
	}

	public byte[] getBytes() {
		return null;
	}

	public Date getDate() {
		if (isNull == true) {
			return null;
		}
		// Date.valueOf expects yyyy-[m]m-[d]d text and throws IllegalArgumentException for
		// anything else.
		return Date.valueOf(getString());
	}

	public Time getTime() {
		if (isNull == true) {
			return null;
		}
		return Time.valueOf(getString());
	}

	public Timestamp getTimestamp() {
		if (isNull == true) {
			return null;
		}
		return Timestamp.valueOf(getString());
	}

	public byte getByte() {
		if (isNull == true) {
			return 0;
		}
		// Parsing throws NumberFormatException when the text is not a number in range, e.g. "300"
		// for a byte.
		return Byte.parseByte(getString());
	}

	public short getShort() {
		if (isNull == true) {
			return 0;
		}
		return Short.parseShort(getString());
	}

	public int getInt() {
		if (isNull == true) {
			return 0;
		}
		return Integer.parseInt(getString());
	}

	public long getLong() {
		if (isNull == true) {
			return 0;
		}
		return Long.parseLong(getString());
	}

	public float getFloat() {
		if (isNull == true) {
			return 0;
		}
		return Float.valueOf(getString()).floatValue();
	}

	public double getDouble() {
		if (isNull == true) {
			return 0;
		}
		return Double.valueOf(getString()).doubleValue();
	}

	public boolean getBoolean() {
		if (isNull == true) {
			return false;
		}
		// Only the text TRUE in any letter case gives true; "1" or "yes" give false.
		return "TRUE".equalsIgnoreCase(getString());
	}

	/* implement by sub class */
	public abstract void readValue(DMInputStream dm) throws IOException;

	public void setExpression(String dummy) {
		// do nothing
	}

	/* set & get function */
	public final void setIsParameter(boolean isParameter) {
		this.isParameter = isParameter;
	}

	public final boolean getIsParameter() {
		return this.isParameter;
	}

	/* serialization & debug info */
	public void Write(OZDataOutputStream serverStream) throws IOException {
		// Writes type, fieldType, name and parameter flag in this order, so a reader must consume
		// them in the same order.
		serverStream.writeInt(type);
		serverStream.writeInt(fieldType);
		serverStream.writeUTF2(fieldName);
		serverStream.writeBoolean(isParameter);
	}

	public void PrintInfo(PrintStream out) {
		out.println();
		out.println("<< Basic Field Info >>");
		out.println("field name : " + fieldName);
		out.println("field type : " + fieldType);
		out.println("is parameter : " + isParameter);
		// type 1 is reported as a data field and 2 as a calc field; any other value prints as an
		// error.
		if (type == 1) {
			out.println("fmtType : data field");
		} else if (type == 2) {
			out.println("fmtType : calc field");
		} else {
			out.println("fmtType : error");
		}
		out.println();
	}

}
