/*
 * Time field read as a long millisecond count, with Long.MIN_VALUE marking null; readValue builds
 * one java.sql.Time, and the Date, Timestamp, string and numeric getters derive from millis,
 * answering null, NULL_MARK or 0 when null.
 */
package oz.dm.hc;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import oz.dm.stream.DMInputStream;

public final class BasicTimeField extends BasicField {
	private long millis;

	private Time time;

	public BasicTimeField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		millis = inDMstream.readLong();
		isNull = (millis == Long.MIN_VALUE);
		if (isNull == false) {
			time = new Time(millis);
		} else {
			// A placeholder Time keeps time non-null; getters test isNull before using it.
			time = new Time(0);
		}
	}

	public Time getTime() {
		return isNull ? null : time;
	}

	public Date getDate() {
		return isNull ? null : new Date(millis);
	}

	public Timestamp getTimestamp() {
		return isNull ? null : new Timestamp(millis);
	}

	public String getString() {
		return isNull ? NULL_MARK : time.toString();
	}

	public long getLong() {
		return isNull ? 0 : millis;
	}

	public double getDouble() {
		return isNull ? 0 : (double) millis;
	}

}
