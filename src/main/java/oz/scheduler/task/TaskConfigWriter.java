package oz.scheduler.task;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.scheduler.SchedulerConstants;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.util.SortProperties;

/**
 * Reads and writes scheduled task files (.ozs) and turns a task's properties into a TaskInfo.
 * <p>
 * A task file holds the task properties (the schedule, mail and report settings a client sends)
 * and after a "#[extra]" line the extra properties (the viewer and export settings), one
 * key=value a line, lines separated by the BEL character and the whole encoded as OzsFile encodes
 * a task file. The properties are those of the ozs format: report_name, category_name,
 * task_group, task_name, launch_type (immediately / once / periodically), execution_*, start_*,
 * end_*, periodically_execution_day_type, daily_*, weekly_*, monthly_*,
 * periodically_execution_time_type, once_*, repeat_*, user_defined_time, task_holiday,
 * mail_check, parameter_count with parameter_name_N and parameter_value_N, server_id, server_pwd.
 */
public class TaskConfigWriter {

	/**
	 * BEL, not a newline, ends a line, so a value may hold '\n'. A key or value holding BEL would
	 * split into two lines when read back.
	 */
	private static final char LINE_SEPARATOR = (char) 7;
	/**
	 * A line equal to this switches reading to the extra properties.
	 */
	private static final String EXTRA_SECTION = "#[extra]";
	private static final String ENCODING = "UTF-8";

	private static TaskConfigWriter instance = null;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized TaskConfigWriter getInstance() {
		if (instance == null) {
			instance = new TaskConfigWriter();
		}
		return instance;
	}

	/**
	 * The directory, under the task info directory, that holds the tasks of one server: "D" and
	 * the IP and port for a daemon, "W" and the URL for a web server, URL-encoded so it is a valid
	 * file name.
	 */
	public static String toDirectoryName(ServerInfo serverInfo) {
		String name;
		if (serverInfo.getIsDaemon()) {
			name = "D" + serverInfo.getIP() + ":" + serverInfo.getPortNo();
		} else {
			name = "W" + serverInfo.getURL();
		}
		try {
			return URLEncoder.encode(name, ENCODING);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not reached.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * The server whose tasks a directory holds; the reverse of toDirectoryName.
	 */
	public static ServerInfo fromDirectoryName(String dirName) throws SchedulerException {
		String name;
		try {
			// A malformed % escape fails here and is reported as a name that is not a server
			// directory.
			name = URLDecoder.decode(dirName, ENCODING);
		} catch (Exception e) {
			throw new SchedulerException("[Dir Name : " + dirName + "] is not a server directory.");
		}
		ServerInfo serverInfo = new ServerInfo();
		if (name.startsWith("D")) {
			// The last colon is used, so an address that itself holds colons keeps them. A name
			// with no colon at all is rejected.
			int colon = name.lastIndexOf(':');
			if (colon < 1) {
				throw new SchedulerException("[Dir Name : " + dirName + "] is not a server directory.");
			}
			serverInfo.setIsDaemon(true);
			serverInfo.setIP(name.substring(1, colon));
			try {
				serverInfo.setPortNo(Integer.parseInt(name.substring(colon + 1)));
			} catch (NumberFormatException e) {
				throw new SchedulerException("[Dir Name : " + dirName + "] has no port number.");
			}
		} else if (name.startsWith("W") && name.length() > 1) {
			serverInfo.setIsDaemon(false);
			serverInfo.setURL(name.substring(1));
		} else {
			throw new SchedulerException("[Dir Name : " + dirName + "] is not a server directory.");
		}
		// Keeps the name as given, still encoded.
		serverInfo.setDirName(dirName);
		return serverInfo;
	}

	/**
	 * The decoded text of a task file.
	 */
	public static byte[] readFile(String path) throws IOException {
		return OzsFile.readFile(path);
	}

	/**
	 * The content of a task file holding the task and extra properties.
	 */
	public byte[] serialize(SortProperties properties, SortProperties extraProperties) throws IOException {
		StringBuffer content = new StringBuffer(4000);
		appendProperties(content, properties);
		// The marker is written even when extraProperties is null, so the reader always finds both
		// sections in this order.
		content.append(EXTRA_SECTION).append(LINE_SEPARATOR);
		appendProperties(content, extraProperties);
		return OzsFile.encode(content.toString());
	}

	private static void appendProperties(StringBuffer content, SortProperties properties) {
		if (properties == null) {
			return;
		}
		// Keys and values are written raw, with no escaping. A key holding '=' reads back split at
		// that '='.
		for (Enumeration keys = properties.propertyNames().elements(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			String value = properties.getProperty(key, "");
			content.append(key).append('=').append(value).append(LINE_SEPARATOR);
		}
	}

	/**
	 * Reads a task file into the task properties and the extra properties.
	 */
	public void loadProperties(SortProperties properties, SortProperties extraProperties, String path)
			throws SchedulerException {
		byte[] text;
		try {
			text = readFile(path);
		} catch (IOException e) {
			throw new SchedulerException("[File Name : " + path + "] Can't load properties from file.", e);
		}
		String content;
		try {
			content = new String(text, ENCODING);
		} catch (UnsupportedEncodingException e) {
			content = new String(text);
		}
		SortProperties target = properties;
		StringTokenizer lines = new StringTokenizer(content, String.valueOf(LINE_SEPARATOR));
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			// This check must come before the '#' skip below, because the marker itself starts
			// with '#'.
			if (line.equals(EXTRA_SECTION)) {
				// The switch is permanent: every later line goes to the extra properties. A null
				// extraProperties then throws NullPointerException.
				target = extraProperties;
				continue;
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int separatorIdx = line.indexOf('=');
			// A line without '=' is dropped. The key is trimmed but the value keeps its spaces,
			// and only the first '=' splits, so a value may hold '='.
			if (separatorIdx != -1) {
				target.setProperty(line.substring(0, separatorIdx).trim(), line.substring(separatorIdx + 1));
			}
		}
	}

	/**
	 * Reads a task file and builds its task.
	 */
	public TaskInfo loadFromText(ServerInfo serverInfo, String path) throws SchedulerException {
		SortProperties properties = new SortProperties();
		SortProperties extraProperties = new SortProperties();
		loadProperties(properties, extraProperties, path);
		TaskInfo taskInfo = loadFromProperties(serverInfo, properties, extraProperties);
		// Set after building, because the path comes from the file rather than from its
		// properties.
		taskInfo.setTaskFullFileName(path);
		return taskInfo;
	}

	/**
	 * Builds the task that the properties describe: its kind from task_type, its report, group,
	 * parameters, mail setting and schedule.
	 */
	public TaskInfo loadFromProperties(ServerInfo serverInfo, SortProperties properties,
			SortProperties extraProperties) throws SchedulerException {
		// A null extraProperties is treated as empty, so the loops below need no null checks.
		if (extraProperties == null) {
			extraProperties = new SortProperties();
		}
		// With no task_type the basic type is used. Any type not matched below also ends in the
		// last branch.
		String taskType = properties.getProperty("task_type", SchedulerConstants.TASK_BASIC_STR).trim();
		String reportName = properties.getProperty("report_name", "").trim();
		String category = properties.getProperty("category_name", "/").trim();
		TaskInfo taskInfo;

		if (taskType.equalsIgnoreCase(SchedulerConstants.TASK_DIRECT_STR)
				|| taskType.equalsIgnoreCase(SchedulerConstants.TASK_PRINT_STR)) {
			ReportConfig2 config = new ReportConfig2();
			// Direct and print tasks share ReportConfig2; only print changes its mode.
			if (taskType.equalsIgnoreCase(SchedulerConstants.TASK_PRINT_STR)) {
				config.setMode(SchedulerConstants.TASK_PRINT);
			}
			for (Enumeration keys = extraProperties.propertyNames().elements(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				config.setProperty(key, extraProperties.getProperty(key));
			}
			// Parameters are numbered from 1: parameter_count=2 reads parameter_name_1 and
			// parameter_name_2. A missing name or value reads as "".
			int count = parameterCount(properties);
			for (int i = 1; i <= count; i++) {
				config.addParameter(properties.getProperty("parameter_name_" + i, ""),
						properties.getProperty("parameter_value_" + i, ""));
			}
			taskInfo = config;
		} else if (taskType.equalsIgnoreCase(SchedulerConstants.TASK_AVIEWERTAG_STR)) {
			ReportConfig config = new ReportConfig();
			for (Enumeration keys = extraProperties.propertyNames().elements(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				config.setProperty(key, extraProperties.getProperty(key));
			}
			taskInfo = config;
		} else if (taskType.equalsIgnoreCase(SchedulerConstants.TASK_OZU_STR)) {
			ExternalProgramTask program = new ExternalProgramTask();
			program.configure(serverInfo.getID(), properties.getProperty("task_name", ""), reportName);
			// Every task property is handed to the program, not only the ones read here.
			for (Enumeration keys = properties.propertyNames().elements(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				program.setExternalProgram(key, properties.getProperty(key));
			}
			taskInfo = program;
		} else if (taskType.equalsIgnoreCase(SchedulerConstants.TASK_BASIC_EX_STR)) {
			ParameterSet set = new ParameterSet();
			// "a.ozr;b.ozr" gives two paths and a reportCount of 2. Empty pieces between ';' are
			// skipped.
			StringTokenizer reports = new StringTokenizer(reportName, ";");
			int reportCount = 0;
			while (reports.hasMoreTokens()) {
				set.appendPath(reports.nextToken(), ";");
				reportCount++;
			}
			set.setReportCount(reportCount);
			set.setFileName(reportName);
			int count = parameterCount(properties);
			for (int i = 1; i <= count; i++) {
				set.addParameter(properties.getProperty("parameter_name_" + i, ""),
						properties.getProperty("parameter_value_" + i, ""));
			}
			taskInfo = set;
		} else {
			// SMD makes an ExportProgramTask. Every other type, the default included, makes a
			// plain TaskDefinition.
			TaskDefinition definition = taskType.equalsIgnoreCase(SchedulerConstants.TASK_SMD_STR)
					? new ExportProgramTask() : new TaskDefinition();
			definition.setReportFileName(reportName);
			definition.setCategory(category);
			definition.setWorkDir(reportName);
			definition.setLabel(properties.getProperty("odi_name", "").trim());
			// keep the data module on the server when dm_server_check is checked
			definition.setUseScheduledData("check".equalsIgnoreCase(properties.getProperty("dm_server_check", "").trim()));
			int count = parameterCount(properties);
			for (int i = 1; i <= count; i++) {
				definition.addInputParameter(properties.getProperty("parameter_name_" + i, ""),
						properties.getProperty("parameter_value_" + i, ""));
			}
			definition.loadFetchMode(properties);
			definition.loadClientDmType(properties);
			definition.loadServerDmType(properties);
			// the report's export files: expArg.<type>.<key> of the task properties (the ozs
			// format) and <type>.<key> of the extra properties; file_export_list names the formats
			// published to the repository, mail_attach_list those attached to the mail
			Vector entries = new Vector();
			addExportEntries(entries, properties, "expArg.");
			// Task properties are read first, so when a type's file name is found under both, the
			// task properties' file name wins.
			addExportEntries(entries, extraProperties, "");
			definition.setEntries(entries);
			// file_export_list wins. The extras' export.format is read only when file_export_list
			// is missing. "pdf/xls" gives {"pdf", "xls"}.
			definition.setArguments(formatList(properties.getProperty("file_export_list",
					extraProperties.getProperty("export.format", ""))));
			taskInfo = definition;
		}
		// the formats attached to the mail, for every kind of task
		taskInfo.setParameters(formatList(properties.getProperty("mail_attach_list", "")));

		taskInfo.setUdeProperties(properties);
		taskInfo.setExtraProperties(extraProperties);
		taskInfo.setServerInfo(serverInfo);
		// the viewer's connection settings, one a line, that start each run's parameter text
		taskInfo.setServerName(serverInfo.getIsDaemon()
				? "connection.server=" + serverInfo.getIP() + "\nconnection.port=" + serverInfo.getPortNo()
				: "connection.servlet=" + serverInfo.getURL());
		// the server's user and password stay in the task file (server_id, server_pwd): a task
		// loaded at start knows its server only by the directory name
		if (properties.getProperty("server_id", "").length() == 0) {
			properties.setProperty("server_id", serverInfo.getID());
			properties.setProperty("server_pwd", serverInfo.getPWD());
		}
		taskInfo.setUserName(properties.getProperty("server_id"));
		taskInfo.setPassword(properties.getProperty("server_pwd", ""));
		taskInfo.setTaskName(properties.getProperty("task_name", ""));
		taskInfo.setGroup(properties.getProperty("task_group", "/"));
		taskInfo.setActive("check".equalsIgnoreCase(properties.getProperty("mail_check", "").trim()));
		// the mail of the task: sendMail reads To, Cc, Bcc, subject, text and sender from these
		taskInfo.setMessage(properties.getProperty("mail_recipient_to"));
		taskInfo.setSubject(properties.getProperty("mail_recipient_cc"));
		taskInfo.setDetail(properties.getProperty("mail_recipient_bcc"));
		taskInfo.setOwner(properties.getProperty("mail_subject", ""));
		taskInfo.setCreator(properties.getProperty("mail_text_message", ""));
		taskInfo.setDescription(properties.getProperty("mail_from", ""));
		taskInfo.setPaused("check".equalsIgnoreCase(properties.getProperty("mail_notify_error_check", "").trim()));
		taskInfo.setHolidayName(properties.getProperty("task_holiday", "").trim());
		String state = properties.getProperty("task_state", "");
		// Only the exact value "P" sets the status; anything else leaves the TaskInfo's own
		// status.
		if (state.length() == 1 && state.charAt(0) == 'P') {
			taskInfo.setStatus('P');
		}
		setSchedule(taskInfo, properties);
		return taskInfo;
	}

	/**
	 * One ReportEntry per "&lt;prefix&gt;&lt;type&gt;.filename" key; the other
	 * "&lt;prefix&gt;&lt;type&gt;.&lt;key&gt;" settings of that type go to its content as
	 * "&lt;type&gt;.&lt;key&gt;=value" lines.
	 */
	private static void addExportEntries(Vector entries, SortProperties props, String prefix) {
		Vector keys = props.propertyNames();
		// Two passes: the first creates the entries from the filename keys, and the second
		// attaches the other settings. A setting is therefore kept whether its key comes before or
		// after its filename key.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.elementAt(i);
				int dot = key.lastIndexOf('.');
				// Skipped: keys outside the prefix, keys with no type part ("expArg.filename"),
				// and the export.format list itself.
				if (!key.startsWith(prefix) || dot <= prefix.length() || key.equals(prefix + "export.format")) {
					continue;
				}
				// The type runs up to the last dot. "expArg.pdf.filename" gives "pdf", and
				// "expArg.pdf.fit" adds the line "pdf.fit=value" to that entry.
				String type = key.substring(prefix.length(), dot);
				ReportEntry entry = new ReportEntry();
				entry.setTypes(ReportEntry.toFileExtension(type), type);
				boolean isFileName = key.endsWith(".filename");
				// contains relies on ReportEntry.equals. A type found to be present, whether added
				// by this call or an earlier one, is not added again.
				if (pass == 0 && isFileName && !entries.contains(entry)) {
					entry.setFilePath(props.getProperty(key, ""));
					entry.exportName = entry.fileName;
					entries.add(entry);
				} else if (pass == 1 && !isFileName && entries.contains(entry)) {
					((ReportEntry) entries.elementAt(entries.indexOf(entry))).contentBuffer
							.append(key.substring(prefix.length())).append('=').append(props.getProperty(key, "")).append('\n');
				}
			}
		}
	}

	/** The formats of a "pdf/xls" list. */
	private static String[] formatList(String list) {
		Vector formats = new Vector();
		// The separators are '/', ';' and ','. "pdf/xls; html" gives pdf, xls and html.
		for (StringTokenizer st = new StringTokenizer(list.trim(), "/;,"); st.hasMoreTokens();) {
			formats.add(st.nextToken().trim());
		}
		return (String[]) formats.toArray(new String[formats.size()]);
	}

	private static int parameterCount(SortProperties properties) {
		try {
			// A missing or non-numeric count gives 0. A count of 0 or less reads no parameters.
			return Integer.parseInt(properties.getProperty("parameter_count", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Sets the schedule of the task from launch_type and its fields, then computes its next run.
	 */
	private void setSchedule(TaskInfo taskInfo, SortProperties p) throws SchedulerException {
		String launchType = p.getProperty("launch_type", "immediately").trim();
		// Type 0 means immediately. No start time and no next run are set.
		if (launchType.equalsIgnoreCase("immediately") || launchType.length() == 0) {
			taskInfo.setType(0);
			return;
		}
		if (launchType.equalsIgnoreCase("once")) {
			// Months are 1 to 12 in the file and 0-based in Calendar, so execution_month=3 gives
			// MARCH. The calendar is lenient, so 31 in a 30-day month rolls into the next month.
			Calendar at = new GregorianCalendar(intValue(p, "execution_year", 0),
					intValue(p, "execution_month", 1) - 1, intValue(p, "execution_day", 1),
					intValue(p, "execution_hour", 0), intValue(p, "execution_min", 0), 0);
			// Type 1 means once.
			taskInfo.setType(1);
			taskInfo.setStartTime(at);
			// a copy: rescheduling moves the next run, the start stays
			taskInfo.setNextRun((Calendar) at.clone());
			return;
		}
		if (!launchType.equalsIgnoreCase("periodically")) {
			// Any other launch_type fails, rather than defaulting to immediately.
			throw new SchedulerException("launch_type '" + launchType + "' is not one of immediately, once, periodically.");
		}
		// Type 2 means periodically.
		taskInfo.setType(2);
		// A periodic task starts at midnight of its start day.
		Calendar start = new GregorianCalendar(intValue(p, "start_year", 0), intValue(p, "start_month", 1) - 1,
				intValue(p, "start_day", 1), 0, 0, 0);
		taskInfo.setStartTime(start);
		// An end time is set only when end_year is given. It falls at 23:59:59 of the end day.
		if (p.getProperty("end_year", "").trim().length() > 0) {
			taskInfo.setEndTime(new GregorianCalendar(intValue(p, "end_year", 9999), intValue(p, "end_month", 12) - 1,
					intValue(p, "end_day", 31), 23, 59, 59));
		}

		String dayType = p.getProperty("periodically_execution_day_type", "daily").trim();
		if (dayType.equalsIgnoreCase("weekly")) {
			String[] names = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
			// Monday and Friday checked give "26".
			StringBuffer days = new StringBuffer();
			for (int i = 0; i < names.length; i++) {
				if ("check".equalsIgnoreCase(p.getProperty("weekly_" + names[i] + "_check", "").trim())) {
					days.append((char) ('1' + i)); // Calendar.SUNDAY is 1
				}
			}
			if (days.length() == 0) {
				throw new SchedulerException("A weekly task needs at least one weekly_<day>_check.");
			}
			taskInfo.setWeekOffset(intValue(p, "weekly_every_weeks", 1));
			taskInfo.setWeekDays(days.toString());
		} else if (dayType.equalsIgnoreCase("monthly")) {
			taskInfo.setMonthOffset(intValue(p, "monthly_every_months", 1));
			String monthlyType = p.getProperty("monthly_type", "specific_day").trim();
			if (monthlyType.equalsIgnoreCase("day_of_week")) {
				// "T<n>,<day digit>", e.g. "T2,2" for the second Monday
				String week = p.getProperty("monthly_which_week", "T1").trim();
				String day = p.getProperty("monthly_which_week_day", "sunday").trim().toLowerCase();
				String[] names = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
				// An unknown day name stays at 1, Sunday.
				int dayNo = 1;
				for (int i = 0; i < names.length; i++) {
					if (names[i].equals(day)) {
						dayNo = i + 1;
					}
				}
				// "t2" is upper-cased to "T2".
				taskInfo.setMonthDays(week.toUpperCase() + "," + dayNo);
			} else if (monthlyType.equalsIgnoreCase("user_defined")) {
				taskInfo.setMonthDayList(p.getProperty("monthly_user_defined_days", "1").trim());
			} else {
				taskInfo.setMonthDays(p.getProperty("monthly_days", "1").trim());
			}
		} else {
			if ("weekday".equalsIgnoreCase(p.getProperty("daily_type", "").trim())) {
				// weekday gives an offset of 0 rather than a count of days.
				taskInfo.setDayOffset(0);
			} else {
				taskInfo.setDayOffset(intValue(p, "daily_every_days", 1));
			}
		}

		String timeType = p.getProperty("periodically_execution_time_type", "once").trim();
		if (timeType.equalsIgnoreCase("repeat")) {
			// Every 1h30 from 9:00 to 18:00 gives "1:30,9:0-18:0". Minutes are not zero-padded.
			taskInfo.setDailyWindow(intValue(p, "repeat_every_hours", 0) + ":" + intValue(p, "repeat_every_minutes", 0)
					+ "," + intValue(p, "repeat_start_hour", 0) + ":" + intValue(p, "repeat_start_minute", 0)
					+ "-" + intValue(p, "repeat_end_hour", 23) + ":" + intValue(p, "repeat_end_minute", 59));
		} else if (timeType.equalsIgnoreCase("user_defined")) {
			taskInfo.setPeriodicWindow(p.getProperty("user_defined_time", "").trim());
		} else {
			// once_hour=7 with once_min=5 gives "7:5".
			taskInfo.setTimeOfDay(intValue(p, "once_hour", 0) + ":" + intValue(p, "once_min", 0));
		}
		// This runs last, after every schedule field above has been set.
		taskInfo.computeNextRun();
	}

	/**
	 * An empty value gives def. A value that is not a number throws rather than falling back,
	 * unlike parameterCount.
	 */
	private static int intValue(SortProperties p, String key, int def) throws SchedulerException {
		String value = p.getProperty(key, "").trim();
		if (value.length() == 0) {
			return def;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new SchedulerException("'" + key + "' field is not a number : " + value);
		}
	}
}
