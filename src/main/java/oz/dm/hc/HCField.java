package oz.dm.hc;

import java.io.InputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/** The value of one field in the current row of an hc data set. */
public interface HCField {

	String getFieldName();

	/** Data field or calculated field. */
	int getType();

	/** java.sql.Types code of the value. */
	int getFieldType();

	boolean getIsParameter();

	/**
	 * Check this first: a primitive getter cannot show that the value is null.
	 */
	boolean isNull();

	String getString();

	boolean getBoolean();

	byte getByte();

	short getShort();

	int getInt();

	long getLong();

	float getFloat();

	double getDouble();

	Date getDate();

	Time getTime();

	Timestamp getTimestamp();

	InputStream getInputStream();
}
