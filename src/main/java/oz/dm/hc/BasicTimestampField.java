/*
 * Timestamp field read as a long millisecond count, with Long.MIN_VALUE marking null; readValue
 * builds one java.sql.Timestamp, and the Time, Date, string and numeric getters derive from
 * millis, answering null, NULL_MARK or 0 when null.
 */
package oz.dm.hc;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import oz.dm.stream.DMInputStream;

public final class BasicTimestampField extends BasicField {
	private long millis;

	private Timestamp timestamp;

	public BasicTimestampField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		millis = inDMstream.readLong();
		isNull = (millis == Long.MIN_VALUE);
		if (isNull == false) {
			timestamp = new Timestamp(millis);
		} else {

			// A placeholder Timestamp keeps timestamp non-null; getters test isNull before using
			// it.
			timestamp = new Timestamp(0);
		}
	}

	public Time getTime() {
		return isNull ? null : new Time(millis);
	}

	public Date getDate() {
		return isNull ? null : new Date(millis);
	}

	public Timestamp getTimestamp() {
		return isNull ? null : timestamp;
	}

	public String getString() {
		return isNull ? NULL_MARK : timestamp.toString();
	}

	public long getLong() {
		return isNull ? 0 : millis;
	}

	public double getDouble() {
		return isNull ? 0 : (double) millis;
	}

}
