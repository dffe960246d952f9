/*
 * Date field read as a long millisecond count, where Long.MIN_VALUE marks null; readValue builds
 * one java.sql.Date, and the Time, Timestamp, string and numeric getters derive from the stored
 * millis, answering null, NULL_MARK or 0 when null.
 */
package oz.dm.hc;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import oz.dm.stream.DMInputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public final class BasicDateField extends BasicField {
	private long millis;
	private Date date;
	
	protected static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".BasicDataField");

	public BasicDateField(int type, int fieldType) {
		super(type, fieldType);
	}

	public void readValue(DMInputStream inDMstream) throws IOException {
		millis = inDMstream.readLong();
		isNull = (millis == Long.MIN_VALUE);
		if (isNull == false) {
			try {
				date = new Date(millis);
			} catch (Exception e) {
				// If building the Date throws, the current time is used instead and the error is
				// logged.
				date = new Date((new java.util.Date()).getTime());				
				cat.error("cat't make date object: ", e);				
			}
		} else {
			// A placeholder Date keeps date non-null; every getter checks isNull before using it.
			date = new Date(0);
		}
	}

	public Time getTime() {
		return isNull ? null : new Time(millis);
	}

	public Date getDate() {
		return isNull ? null : date;
	}

	public Timestamp getTimestamp() {
		return isNull ? null : new Timestamp(millis);
	}

	public String getString() {
		return isNull ? NULL_MARK : date.toString();
	}

	public long getLong() {
		return isNull ? 0 : millis;
	}

	public double getDouble() {
		return isNull ? 0 : (double) millis;
	}

}
