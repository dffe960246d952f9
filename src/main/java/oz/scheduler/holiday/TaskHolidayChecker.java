/*
 * Keeps the scheduler's holiday definitions in memory and answers whether a job's run time falls
 * on one of them. Single holidays and holiday groups live in two maps keyed by name, and each add
 * or rename refuses a name already used in the other map; a group only lists holiday names. load
 * picks an XML parser by which library is on the classpath and fills both maps from basePath. The
 * synchronized handlers change the maps and then write them back through that same parser.
 * isHoliday splits a job's ';'-separated holiday list, resolves each name as a holiday or a group,
 * and tests the run date against each holiday's base day and day offsets.
 */
package oz.scheduler.holiday;

import com.ralreto.log4oz.OZLog;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ChineseCalendar;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.holiday.xml.CrimsonHolidayParser;
import oz.scheduler.holiday.xml.Dom4jHolidayParser;
import oz.scheduler.holiday.xml.HolidayXmlParser;
import oz.scheduler.holiday.xml.XercesHolidayParser;
import oz.scheduler.main.PropertiesManager;
import oz.util.OZMap;
import oz.version.OZSCHEDULERVER;

/**
 * 작업제어 휴일관리자
 */
public class TaskHolidayChecker {
	
	private static OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".TaskHolidayManager");
	
	/**
	 * Set by the constructor, so getInstance returns the most recently built checker; it stays
	 * null until one is built.
	 */
	private static TaskHolidayChecker instance = null;
	
	/**
	 * key : TaskHolidayInfo.name, value : TaskHolidayInfo
	 */
	private OZMap items = null;
	
	/**
	 * key : TaskHolidayGroupInfo.name, value : TaskHolidayGroupInfo
	 */
	private OZMap groups = null;
	
	/**
	 * Both formats are static and shared by every instance, and SimpleDateFormat holds state while
	 * it works; isInHolidayRange uses them only while holding the lock on patternFormat, whose
	 * pattern it swaps for each holiday.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat patternFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Path handed to the holiday XML parser on load and save.
	 */
	private String basePath = "";
	
	/**
	 * Assigned only in load; save dereferences it, so save needs load to have run first.
	 */
	private HolidayXmlParser parser = null;
	
	/**
	 * The maps start empty and stay so until check, load or reload fills them.
	 */
	public TaskHolidayChecker(String basePath) {
		
		this.basePath = basePath;
		this.items = new OZMap();
		this.groups = new OZMap();
		
		TaskHolidayChecker.instance = this;
		
	}
	
	public static TaskHolidayChecker getInstance() throws SchedulerException {
		
		if (TaskHolidayChecker.instance == null) { throw new SchedulerException(
				"Task Holiday instance is null."); }
		
		return TaskHolidayChecker.instance;
		
	}
	
	/**
	 * Hands out the map object itself, so whatever a caller changes affects lookups and the next
	 * save.
	 */
	public OZMap getItems() {
		
		return this.items;
		
	}
	
	public OZMap getGroups() {
		
		return this.groups;
		
	}
	
	/**
	 * A name used by a holiday or by a group is refused, because isHoliday resolves each name
	 * against both maps. The method returns true or throws; it never returns false.
	 */
	public boolean addHoliday(TaskHolidayInfo holiday) throws SchedulerException {
		
		if (this.items.containsKey(holiday.getName())) { throw new SchedulerException(
				"TaskHoliday name is already exist. [" + holiday.getName() + "]"); }
		
		if (this.groups.containsKey(holiday.getName())) { throw new SchedulerException(
				"TaskHoliday name must not be same with TaskHolidayGroup name ["
						+ holiday.getName() + "]"); }
		
		this.items.put(holiday.getName(), holiday);
		
		return true;
		
	}
	
	/**
	 * The new name may equal oldName, but must not clash with another holiday or with any group.
	 * The old key is removed before the new one is put, so a rename leaves no stale entry.
	 */
	public boolean replaceHoliday(String oldName, TaskHolidayInfo holiday)
			throws SchedulerException {
		
		if (!this.items.containsKey(oldName)) { throw new SchedulerException(
				"TaskHoliday name is not exist  : " + oldName); }
		
		if (!oldName.equals(holiday.getName()) && this.items.containsKey(holiday.getName())) { throw new SchedulerException(
				"TaskHoliday name is already exist. [" + holiday.getName() + "]"); }
		
		if (this.groups.containsKey(holiday.getName())) { throw new SchedulerException(
				"TaskHoliday name must not be same with TaskHolidayGroup name ["
						+ holiday.getName() + "]"); }
		
		this.items.remove(oldName);
		this.items.put(holiday.getName(), holiday);
		
		// On a rename, each group that listed oldName gets the new name instead. The new name is
		// appended, so it moves to the end: references [A, B] with A renamed to C become [B, C].
		if (!oldName.equals(holiday.getName())) {
			Iterator ii = this.groups.elements();
			while (ii.hasNext()) {
				TaskHolidayGroupInfo group = (TaskHolidayGroupInfo) ii.next();
				if (Arrays.asList(group.getReferences()).contains(oldName)) {
					group.removeReference(new String[] { oldName });
					group.addReference(new String[] { holiday.getName() });
				}
			}
		}
		
		return true;
		
	}
	
	/**
	 * Every name is checked before any is removed, so one unknown name leaves all holidays
	 * untouched.
	 */
	public boolean removeHolidays(String[] names) throws SchedulerException {
		
		for (int i = 0; i < names.length; i++) {
			if (!this.items.containsKey(names[i])) { throw new SchedulerException(
					"TaskHoliday name is not exist  : " + names[i]); }
		}
		
		for (int i = 0; i < names.length; i++) {
			this.items.remove(names[i]);
		}
		
		// Removed holidays are then dropped from every group's reference list, so no group keeps
		// pointing at them.
		Iterator ii = this.groups.elements();
		
		while (ii.hasNext()) {
			((TaskHolidayGroupInfo) ii.next()).removeReference(names);
		}
		
		return true;
		
	}
	
	/**
	 * Same cross-map rule as addHoliday: a group name may not match a holiday name.
	 */
	public boolean addHolidayGroup(TaskHolidayGroupInfo group) throws SchedulerException {
		
		if (this.groups.containsKey(group.getName())) { throw new SchedulerException(
				"TaskHolidayGroup name is already exist. [" + group.getName() + "]"); }
		
		if (this.items.containsKey(group.getName())) { throw new SchedulerException(
				"HolidayGroup name must not be same with HoliydayItem [" + group.getName() + "]"); }
		
		this.groups.put(group.getName(), group);
		
		return true;
		
	}
	
	/**
	 * The new name is checked against all current group names, oldName included, and against
	 * holiday names, so replacing a group under its own name is refused. The group passed in
	 * replaces the old one together with whatever references it carries.
	 */
	public boolean replaceHolidayGroup(String oldName, TaskHolidayGroupInfo group)
			throws SchedulerException {
		
		if (!this.groups.containsKey(oldName)) { throw new SchedulerException(
				"TaskHolidayGroup name is not exist  : " + oldName); }
		
		if (this.groups.containsKey(group.getName())) { throw new SchedulerException(
				"TaskHolidayGroup name is already exist. [" + group.getName() + "]"); }
		
		if (this.items.containsKey(group.getName())) { throw new SchedulerException(
				"HolidayGroup name must not be same with HoliydayItem [" + group.getName() + "]"); }
		
		this.groups.remove(oldName);
		this.groups.put(group.getName(), group);
		
		return true;
		
	}
	
	/**
	 * Only the group goes; the holidays it referred to stay in items.
	 */
	public boolean removeHolidayGroup(String name) throws SchedulerException {
		
		if (!this.groups.containsKey(name)) { throw new SchedulerException(
				"TaskHolidayGroup name is not exist  : " + name); }
		
		this.groups.remove(name);
		
		return true;
		
	}
	
	/**
	 * Replaces the whole reference list with the given names and drops duplicates. The names are
	 * not checked against items; isHoliday skips any that have no holiday.
	 */
	public boolean setHolidayGroupReferences(String name, String[] references)
			throws SchedulerException {
		
		if (!this.groups.containsKey(name)) { throw new SchedulerException(
				"TaskHolidayGroup name is not exist  : " + name); }
		
		TaskHolidayGroupInfo group = (TaskHolidayGroupInfo) this.groups.get(name);
		
		group.removeAllRef();
		group.addReference(references);
		
		return true;
		
	}
	
	/**
	 * Names the group does not list are simply ignored.
	 */
	public boolean removeHolidayGroupReferences(String name, String[] references)
			throws SchedulerException {
		
		if (!this.groups.containsKey(name)) { throw new SchedulerException(
				"TaskHolidayGroup name is not exist  : " + name); }
		
		TaskHolidayGroupInfo group = (TaskHolidayGroupInfo) this.groups.get(name);
		
		group.removeReference(references);
		
		return true;
		
	}
	
	/**
	 * Tries Crimson, then Xerces, then dom4j, and takes the first whose class loads; if none is
	 * present it throws before reading anything.
	 */
	public void load() throws SchedulerException {
		
		/*
		 * Load Holiday XML parser.
		 */
		try {
			Class.forName("org.apache.crimson.jaxp.DocumentBuilderFactoryImpl");
			this.parser = new CrimsonHolidayParser();
		} catch (ClassNotFoundException e1) {
			try {
				Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
				this.parser = new XercesHolidayParser();
			} catch (ClassNotFoundException e2) {
				try {
					Class.forName("org.dom4j.io.SAXReader");
					this.parser = new Dom4jHolidayParser();
				} catch (ClassNotFoundException e3) {
					throw new SchedulerException("Error occurred while lading XML parse");
				}
			}
		}
		
		/*
		 * Load Holiday XML
		 */
		try {
			// The parser fills the existing maps. On any failure both maps are emptied so no
			// half-read set is left, which makes isHoliday find no names and return false.
			this.parser.load(this.items, this.groups, this.basePath);
		} catch (Exception e) {
			this.items.clear();
			this.groups.clear();
			
			throw new SchedulerException("Error Occured. holiday function is not used : "
					+ e.getMessage(), e);
			
		}
	}
	
	/**
	 * Loads the holiday file at start; a file that cannot be read stops the start.
	 */
	public void check() throws SchedulerException {
		// The log line is reached only after a successful load, since load throws on failure.
		load();
		logger.info("Task holiday file is loaded : " + this.basePath);
	}

	/**
	 * Drops the holidays in memory and reads the file again.
	 */
	public synchronized void reload() throws SchedulerException {
		// Clearing first keeps holidays deleted from the file from surviving the reload; if load
		// then fails, the maps stay empty.
		this.items.clear();
		this.groups.clear();
		load();
	}

	public OZMap getTaskHolidayInfoList() {
		return getItems();
	}

	public OZMap getTaskHolidayGroupInfoList() {
		return getGroups();
	}

	// The request handlers below change the holidays in memory and write them to the file.

	public synchronized void addTaskHolidayInfo(TaskHolidayInfo holiday) throws SchedulerException {
		// Each handler changes memory first and saves only if that succeeds; if save throws, the
		// in-memory change is kept anyway.
		addHoliday(holiday);
		save();
	}

	public synchronized void updateTaskHolidayInfo(String oldName, TaskHolidayInfo holiday) throws SchedulerException {
		replaceHoliday(oldName, holiday);
		save();
	}

	public synchronized void removeTaskHolidayInfos(String[] names) throws SchedulerException {
		removeHolidays(names);
		save();
	}

	public synchronized void addTaskHolidayGroupInfo(TaskHolidayGroupInfo group) throws SchedulerException {
		addHolidayGroup(group);
		save();
	}

	public synchronized void updateTaskHolidayGroupInfo(String oldName, TaskHolidayGroupInfo group) throws SchedulerException {
		replaceHolidayGroup(oldName, group);
		save();
	}

	public synchronized void removeTaskHolidayGroupInfo(String name) throws SchedulerException {
		removeHolidayGroup(name);
		save();
	}

	public synchronized void addReferences(String name, String[] references) throws SchedulerException {
		// Unlike setHolidayGroupReferences this appends, skipping names the group already lists;
		// the names are not checked against items.
		if (!this.groups.containsKey(name)) { throw new SchedulerException(
				"TaskHolidayGroup name is not exist  : " + name); }
		((TaskHolidayGroupInfo) this.groups.get(name)).addReference(references);
		save();
	}

	public synchronized void removeReferences(String name, String[] references) throws SchedulerException {
		removeHolidayGroupReferences(name, references);
		save();
	}

	public void save() throws SchedulerException {
		
		// Writes both maps in full to basePath with the parser chosen in load.
		this.parser.save(this.items, this.groups, this.basePath);
		
	}
	
	@SuppressWarnings("deprecation")
	private String lunarToSolar(String lunarDateStr) {
		
		Calendar solarCal = Calendar.getInstance(); // 양력
		ChineseCalendar lunarCal = new ChineseCalendar(); // 음력
		lunarCal.set(ChineseCalendar.IS_LEAP_MONTH, 0);
		
		// 입력 데이터
		lunarCal.set(ChineseCalendar.EXTENDED_YEAR,
				Integer.parseInt(lunarDateStr.substring(0, 4)) + 2637);
		// The calendar's months are zero-based, hence the minus one; the day is everything after
		// the second dash.
		lunarCal.set(ChineseCalendar.MONTH, Integer.parseInt(lunarDateStr.substring(5, 7)) - 1);
		lunarCal.set(ChineseCalendar.DATE, Integer.parseInt(lunarDateStr.substring(8)));
		
		solarCal.setTimeInMillis(lunarCal.getTimeInMillis());
		
		return dateFormat.format(solarCal.getTime());
		
	}
	
	/**
	 * 기간이 휴일범위 내에 있는지 판단한다.
	 * 
	 * @param runTime
	 * @param day
	 * @param holidayDateBegin
	 * @param holidayDateEnd
	 * @param lunarYn
	 * @return true if the run day lies within the holiday range
	 */
	@SuppressWarnings("deprecation")
	private boolean isInHolidayRange(long runTime, String day, int holidayDateBegin,
			int holidayDateEnd, boolean lunarYn) {
		
		// The run day counts as a holiday when it lies anywhere from holidayDateBegin days before
		// the base day through holidayDateEnd days after it, with both ends included.
		Date runDay = new Date(runTime);
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(runDay);
		
		Date isRange = null;
		Date baseDay = null;
		Date now = null;
		
		// 비교 기준이 되는 baseDay를 지정한다.
		synchronized (patternFormat) {
		try {
			// The stored base day serves as a date pattern: its letters take the run date's values
			// and its digits stay literal. Base day yyyy-01-01 with run date 2024-03-15 gives
			// 2024-01-01, while yyyy-MM-dd gives the run date itself, so that holiday matches
			// every day.
			patternFormat.applyPattern(day);
			
			// For a lunar holiday the filled-in date is read as a lunar date and converted, so its
			// solar base day moves from year to year.
			if (lunarYn) {
				String solarYmd = lunarToSolar(patternFormat.format(runDay));
				baseDay = dateFormat.parse(solarYmd);
			} else {
				baseDay = dateFormat.parse(patternFormat.format(runDay));
			}
			
			// Formatting and parsing back drops the time of day, so now compares equal to whole
			// dates.
			now = dateFormat.parse(dateFormat.format(runDay));
			
		} catch (Exception e) {
			return false;
		}
		}
		
		// 휴일 기준일과 일치할 경우
		if (now.equals(baseDay)) { return true; }
		
		// 휴일 시작일 판단
		isRange = null;
		// Example: base 2024-12-25 with begin 1 and end 2 matches 12-24 here, 12-27 in the next
		// check, and 12-25 and 12-26 in the range check.
		cal.clear();
		cal.setTime(baseDay);
		cal.add(java.util.Calendar.DAY_OF_MONTH, -holidayDateBegin);
		isRange = cal.getTime();
		if (now.equals(isRange)) { return true; }
		
		// 휴일 종료일 판단
		isRange = null;
		cal.clear();
		cal.setTime(baseDay);
		cal.add(java.util.Calendar.DAY_OF_MONTH, holidayDateEnd);
		isRange = cal.getTime();
		if (now.equals(isRange)) { return true; }
		
		// 휴일 범위 판단
		isRange = null;
		// Both end points were tested above, so the strict after and before here only need to
		// cover the days between them.
		cal.clear();
		cal.setTime(baseDay);
		cal.add(java.util.Calendar.DAY_OF_MONTH, -holidayDateBegin);
		isRange = cal.getTime();
		if (now.after(isRange)) {
			cal.clear();
			cal.setTime(baseDay);
			cal.add(java.util.Calendar.DAY_OF_MONTH, holidayDateEnd);
			isRange = cal.getTime();
			if (now.before(isRange)) { return true; }
		}
		return false;
	}
	
	/*
	 * 현재일자가 설정한 휴일기간 내에 있는지 판단한다.
	 */
	public boolean isHoliday(String holiday, long runTime) {
		
		/*
		 * 작업제어 휴일기능 사용유무 판단
		 */
		if (!PropertiesManager.isTaskHoliday()) { return false; }
		
		// The job's holiday setting is a ';'-separated list of holiday and group names; null or an
		// empty string means the job has no holiday.
		if (holiday == null || "".equals(holiday)) { return false; }
		
		final String delim = ";";
		boolean isHoliday = false;
		
		StringTokenizer st = new StringTokenizer(holiday, delim);
		
		String holidayNm = null;
		String baseDay = null;
		int holidayDateBegin = 0;
		int holidayDateEnd = 0;
		boolean lunarYn = false;
		
		while (st.hasMoreElements()) {
			
			// Each name is looked up as a holiday first, then as a group; a name in neither map is
			// skipped. For 'A;B', where A does not cover the run date and B is a group whose
			// second holiday does, the result is true from the group loop.
			holidayNm = (String) st.nextElement();
			
			if (this.items.containsKey(holidayNm)) {
				TaskHolidayInfo holiday_info = (TaskHolidayInfo) this.items.get(holidayNm);
				baseDay = holiday_info.getBaseDay();
				holidayDateBegin = holiday_info.getStart();
				holidayDateEnd = holiday_info.getEnd();
				lunarYn = holiday_info.isLunar();
				isHoliday = isInHolidayRange(runTime, baseDay, holidayDateBegin, holidayDateEnd,
						lunarYn);
			} else if (this.groups.containsKey(holidayNm)) {
				TaskHolidayGroupInfo group = (TaskHolidayGroupInfo) this.groups.get(holidayNm);
				String[] itemNms = group.getReferences();
				for (int j = 0; j < itemNms.length; j++) {
					// Group references with no matching holiday are skipped, and the first holiday
					// that covers the run date ends the search.
					if (this.items.containsKey(itemNms[j])) {
						TaskHolidayInfo holiday_info = (TaskHolidayInfo) this.items
								.get(itemNms[j]);
						baseDay = holiday_info.getBaseDay();
						holidayDateBegin = holiday_info.getStart();
						holidayDateEnd = holiday_info.getEnd();
						lunarYn = holiday_info.isLunar();
						isHoliday = isInHolidayRange(runTime, baseDay, holidayDateBegin,
								holidayDateEnd, lunarYn);
						if (isHoliday) { return isHoliday; }
					}
				}
			}
			if (isHoliday) { return isHoliday; }
		}
		
		// Every true result returns at once, so reaching here means no name matched and the value
		// is false.
		return isHoliday;
	}
}
