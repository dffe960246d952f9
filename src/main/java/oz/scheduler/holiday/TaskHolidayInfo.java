/*
 * Describes one holiday: a name, a base-day pattern, a solar or lunar type, and how many days
 * before and after the base day also count. setBaseDay and setType check or normalise their input,
 * and read goes through them, so values from a stream pass the same rules. The checker turns
 * baseDay into a concrete date for each run date and applies the start and end offsets around it.
 */
package oz.scheduler.holiday;

import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.SchedulerException;

/**
 * 작업제어 휴일
 */
public class TaskHolidayInfo implements Serializable {
	
	/**
	 * 이름
	 */
	private String name = null;
	
	/**
	 * 기준일자
	 */
	private String baseDay = null;
	
	/**
	 * 기준일자.타입, 양력, 음력
	 */
	private String type = null;
	
	/**
	 * 휴일시작
	 */
	private int start = 0;
	
	/**
	 * 휴일 끝
	 */
	private int end = 0;
	
	public TaskHolidayInfo(String name) throws SchedulerException {
		
		// ';' is refused because the checker splits a job's holiday list on ';'.
		if (name == null || name.indexOf(";") != -1) {
			throw new SchedulerException("name must not be null and consist ';' character. [" + name + "]");
		}
		
		this.name = name;
		
	}
	
	public String getName() {
		
		return this.name;
		
	}
	
	public void setBaseDay(String baseDay) throws SchedulerException {
		
		/*
		 * yyyy-MM-dd, yyyy-MM-01, yyyy-01-01, 2007-01-01 pattern
		 */
		
		String msg = "baseDay must not be null and must be yyyy-MM-dd, yyyy-MM-01, yyyy-01-01, 2007-01-01 pattern. ["
				+ this.getName() + ", " + baseDay + "]";
		
		// Accepts exactly three dash-separated parts of four, two and two characters, each either
		// its placeholder (yyyy, MM, dd) or digits; the numbers are not range-checked. For
		// example, yyyy-05-05 is kept and 2007-1-01 fails the length test. On any failure the
		// previous baseDay stays unchanged.
		if (baseDay == null || baseDay.length() != 10) {
			throw new SchedulerException(msg);
		}
		
		StringTokenizer st = new StringTokenizer(baseDay, "-");
		
		if (st.countTokens() != 3) {
			throw new SchedulerException(msg);
		}
		
		String year = (String) st.nextElement();
		
		if (year.length() != 4) {
			throw new SchedulerException(msg);
		}
		
		if (!year.equals("yyyy")) {
			try {
				Integer.parseInt(year);
			} catch (NumberFormatException ne) {
				throw new SchedulerException(msg);
			}
		}
		
		String month = (String) st.nextElement();
		
		if (month.length() != 2) {
			throw new SchedulerException(msg);
		}
		
		if (!month.equals("MM")) {
			try {
				Integer.parseInt(month);
			} catch (NumberFormatException ne) {
				throw new SchedulerException(msg);
			}
		}
		
		String day = (String) st.nextElement();
		
		if (day.length() != 2) {
			throw new SchedulerException(msg);
		}
		
		if (!day.equals("dd")) {
			try {
				Integer.parseInt(day);
			} catch (NumberFormatException ne) {
				throw new SchedulerException(msg);
			}
		}
		
		this.baseDay = baseDay;
		
	}
	
	public String getBaseDay() {
		
		return this.baseDay;
		
	}
	
	public void setType(String type) {
		
		// Any other value, null included, is stored as solar, so isLunar is true only for exactly
		// "lunar".
		if (!"solar".equals(type) && !"lunar".equals(type)) {
			type = "solar";
		}
		
		this.type = type;
		
	}
	
	public String getType() {
		
		return this.type;
		
	}
	
	public boolean isLunar() {
		
		if ("lunar".equals(this.getType())) { return true; }
		
		return false;
		
	}
	
	public void setStart(int start) {
		
		this.start = start;
		
	}
	
	public int getStart() {
		
		return this.start;
		
	}
	
	public void setEnd(int end) {
		
		this.end = end;
		
	}
	
	public int getEnd() {
		
		return this.end;
		
	}
	
	public void read(OZDataInputStream din) throws IOException, SchedulerException {
		
		// The fields are read in the same order write uses: name, baseDay, type, start, end. A bad
		// baseDay throws a SchedulerException partway through, and the name is set directly, so it
		// skips the constructor's ';' check.
		this.name = din.readString();
		this.setBaseDay(din.readString());
		this.setType(din.readString());
		this.setStart(din.readInt());
		this.setEnd(din.readInt());
		
	}
	
	public void write(OZDataOutputStream dout) throws IOException {
		
		dout.writeString(this.getName());
		dout.writeString(this.getBaseDay());
		dout.writeString(this.getType());
		dout.writeInt(this.getStart());
		dout.writeInt(this.getEnd());
		
	}
	
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("[Name=" + this.name + "]");
		
		buf.append("[BaseDay=" + this.baseDay + "]");
		
		buf.append("[type=" + this.type + "]");
		
		buf.append("[start=" + this.start + "]");
		
		buf.append("[end=" + this.end + "]");
		
		return buf.toString();
		
	}
	
}
