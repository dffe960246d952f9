package oz.script.builtin;

import java.util.TimeZone;

/**
 * Time zones named in scripts (formatDate, parseDate).
 */
public class TimeZoneUtil {

	/**
	 * Gives the zone for an id such as "Asia/Seoul" or "GMT+09:00"; an unknown id gives GMT.
	 */
	public static TimeZone getTimeZone(String id) {
		// Trimmed so that padded ids still match; a null id throws NullPointerException here.
		return TimeZone.getTimeZone(id.trim());
	}
}
