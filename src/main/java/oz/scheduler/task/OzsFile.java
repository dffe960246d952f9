package oz.scheduler.task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import oz.scheduler.SchedulerException;
import oz.scheduler.FileUtils;
import oz.scheduler.main.PropertiesManager;

public class OzsFile {
	private Properties properties;

	/**
	 * Reads an ozs file.
	 */
	public OzsFile(String filePath) throws SchedulerException {
		properties = new Properties();

		try {
			StringTokenizer t = new StringTokenizer(new String(readFile(filePath)),
					Character.toString((char) 7));

			// read parameters
			String line;
			int separatorIdx;
			while (t.hasMoreTokens()) {
				line = t.nextToken();
				// ignore a comment line
				if (line.charAt(0) != '#') {
					separatorIdx = line.indexOf('=');

					// if the line doesn't have '=', ignore that line
					if (separatorIdx != -1) {
						properties.put(line.substring(0, separatorIdx).trim(),
								line.substring(separatorIdx + 1));
					}

				}
			}
			if (properties.containsKey("odi_name")) {
				throw new SchedulerException("[File Name : " + filePath
						+ "] this ozs verstion is more than 2.5 ozs version");
			}
		} catch (IOException e) {
			throw new SchedulerException("[File Name : " + filePath + "] Can't load properties from file.", e);
		}
	}

	/**
	 * 고객용 OZS 파일을 읽는다.
	 */
	public static byte[] readFile(String path) throws IOException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(path));
			byte[] b = new byte[bis.available()];
			bis.read(b);
			// 앞에 붙어 있는 이상한 놈을 버린다.
			byte rotator = b[0];
			rotator ^= 0xFFFFFF95;
			if (b.length == 1)
				return new byte[0];

			byte[] nb = new byte[b.length - 1];
			for (int i = 0; i < nb.length; i++) {
				nb[i] = b[i + 1];
			}
			return decode(nb);
		} finally {
			if (bis != null)
				bis.close();
		}
	}

	/**
	 * 0x95로 싸여있는 놈을 푼다.
	 */
	private static byte[] decode(byte[] b) {
		for (int i = b.length - 1; i > 0; i--) {
			b[i] ^= b[i - 1];
			int offset = rotateAmount(i);
			int offset2 = 8 - offset;
			int mask = highBitMask(offset2);
			byte h = (byte) ((b[i] & mask) >>> offset2);
			b[i] = (byte) ((b[i] << offset) | h);
			b[i] ^= 0xFFFFFF95;
		}

		// 마지막꺼.
		int offset = rotateAmount(0);
		int offset2 = 8 - offset;
		int mask = highBitMask(offset2);
		byte h = (byte) ((b[0] & mask) >>> offset2);
		b[0] = (byte) ((b[0] << offset) | h);
		b[0] ^= 0xFFFFFF95;
		return b;
	}

	private final static int rotateAmount(int index) {
		return (index * 5) % 8;
	}

	private final static int highBitMask(int offset2) {
		return (0xFF >>> offset2) << offset2;
	}

	private byte[] buildContent() throws SchedulerException {
		StringBuffer content = new StringBuffer(4000);

		//////////////
		// 1. Note
		//////////////
		content.append("##** Note that if you want to check a '...._check' field, you ");
		content.append("should write in 'check' as a value (excluding quotation mark).\u0007");

		//////////////
		// 2. Basic Information
		//////////////
		content.append("\u0007");
		content.append("############ Basic Information : ############\u0007");

		// 2.1. report name, group name, category name
		String fullReportName = getRequiredProperty("report_name") + ".ozr";
		String reportName, cabidet;
		int idx = fullReportName.lastIndexOf("/");
		if (idx < 0) {
			cabidet = "/";
			reportName = fullReportName;
		} else {
			cabidet = fullReportName.substring(0, idx);
			reportName = fullReportName.substring(idx + 1);
		}

		content.append("report_name").append("=").append(reportName).append("\u0007");
		content.append("group_name").append("=").append("").append("\u0007");
		content.append("category_name").append("=").append(cabidet).append("\u0007");

		// 2.2. ODI 기본 정보 : 비워 둔다.
		content.append("odi_name").append("=").append("").append("\u0007");
		content.append("odi_group_name").append("=").append("").append("\u0007");
		content.append("odi_category_name").append("=").append("").append("\u0007");

		// 2.3. Information for Local OZ Server
		content.append("\u0007");
		content.append("## ID & Password of target OZ server").append("\u0007");
		content.append("server_id").append("=").append(getTrimmedProperty("server_id")).append("\u0007");
		// the password is written untrimmed
		content.append("server_pwd").append("=").append(getProperty("server_pwd", false)).append("\u0007");
		// fetch mode and data module types are fixed
		content.append("fetch_mode").append("=").append("batch").append("\u0007");
		content.append("client_dm_type").append("=").append("memory").append("\u0007");
		content.append("server_dm_type").append("=").append("memory").append("\u0007");

		// 2.4. Information for Data Module Server
		content.append("\u0007");
		content.append("## Data Module Server Store").append("\u0007");
		String dmServerCheck = getTrimmedProperty("dm_server_check");
		boolean dmServerCheckFlag = "check".equalsIgnoreCase(dmServerCheck) ? true : false;
		content.append("dm_server_check").append("=").append(dmServerCheck).append("\u0007");
		content.append("dm_server_name").append("=")
				.append(dmServerCheckFlag ? getRequiredProperty("dm_server_name") : "").append("\u0007");

		// 2.5. Information for Sending an email
		content.append("\u0007");
		content.append("\u0007");
		content.append("############ Information for Sending an email : ############").append("\u0007");
		content
				.append("##** If you want to specify two or more person recipients, ")
				.append("you should give comma separated sequence of addresses to recipient fields.")
				.append("\u0007");
		content.append("##** If you want to insert a line separator in mail message, ").append(
				"you should write '\\n'.").append("\u0007");

		boolean mailCheckFlag;
		String mailCheck = getTrimmedProperty("mail_check");
		mailCheckFlag = "check".equalsIgnoreCase(mailCheck) ? true : false;
		content.append("mail_check").append("=").append(mailCheck).append("\u0007");

		content
				.append("mail_notify_error_check")
				.append("=")
				.append(mailCheckFlag ? getTrimmedProperty("mail_notify_error_check")
						: "").append("\u0007");
		content.append("mail_recipient_to").append("=").append(
				mailCheckFlag ? getTrimmedProperty("mail_recipient_to")
						: "").append("\u0007");
		content.append("mail_recipient_cc").append("=").append(
				mailCheckFlag ? getTrimmedProperty("mail_recipient_cc")
						: "").append("\u0007");
		content.append("mail_recipient_bcc").append("=").append(
				mailCheckFlag ? getTrimmedProperty("mail_recipient_bcc")
						: "").append("\u0007");
		content.append("mail_subject").append("=").append(
				mailCheckFlag ? getTrimmedProperty("mail_subject")
						: "").append("\u0007");
		content.append("mail_text_message").append("=").append(
				mailCheckFlag ? getTrimmedProperty("mail_text_message")
						: "").append("\u0007");
		content.append("mail_html_comment").append("=").append(
				mailCheckFlag ? getTrimmedProperty("mail_html_comment")
						: "").append("\u0007");
		content.append("html_mail_content").append("=").append(
				mailCheckFlag ? getTrimmedProperty("html_mail_content")
						: "").append("\u0007");
		content.append("mail_from").append("=").append(
				mailCheckFlag ? getTrimmedProperty("mail_from")
						: "").append("\u0007");

		StringBuffer mailAttachList = new StringBuffer();

		if (mailCheckFlag && "check".equalsIgnoreCase(getTrimmedProperty("excel_mail_attach_check"))) {
			mailAttachList.append("excel");
		}
		if (mailCheckFlag && "check".equalsIgnoreCase(getTrimmedProperty("html_mail_attach_check"))) {
			if (mailAttachList.length() > 0)
				mailAttachList.append("/html");
			else
				mailAttachList.append("html");
		}
		if (mailCheckFlag && "check".equalsIgnoreCase(getTrimmedProperty("ozz_mail_attach_check"))) {
			if (mailAttachList.length() > 0)
				mailAttachList.append("/ozd");
			else
				mailAttachList.append("ozd");
		}
		if (mailCheckFlag && "check".equalsIgnoreCase(getTrimmedProperty("pdf_mail_attach_check"))) {
			if (mailAttachList.length() > 0)
				mailAttachList.append("/pdf");
			else
				mailAttachList.append("pdf");
		}
		content.append("mail_attach_list").append("=").append(
				mailCheckFlag ? mailAttachList.toString() : "").append("\u0007");

		// other exporter arguments

		StringBuffer fileExportList = new StringBuffer();
		HashMap exportArgMap = new HashMap();
		if ("check".equalsIgnoreCase(getTrimmedProperty("excel_output_check"))) {
			fileExportList.append("xls");
			exportArgMap.put("excel.filename", getTrimmedProperty("excel_file_name"));
			if (!"".equals(getTrimmedProperty("excel_xmatchmode")))
				exportArgMap.put("excel.matchmode", getTrimmedProperty("excel_xmatchmode"));
			if (!"".equals(getTrimmedProperty("excel_xmatchsubmode")))
				exportArgMap
						.put("excel.matchsubmode", getTrimmedProperty("excel_xmatchsubmode"));
			if (!"".equals(getTrimmedProperty("excel_xmatchsubmode")))
				exportArgMap
						.put("excel.matchsubmode", getTrimmedProperty("excel_xmatchsubmode"));
			if (!"".equals(getTrimmedProperty("excel_xsavetointeger")))
				exportArgMap.put("excel.savetointeger", getTrimmedProperty("excel_xsavetointeger"));
			if (!"".equals(getTrimmedProperty("excel_xsavefont")))
				exportArgMap.put("excel.savefont", getTrimmedProperty("excel_xsavefont"));
		}

		if ("check".equalsIgnoreCase(getTrimmedProperty("html_output_check"))) {
			if (fileExportList.length() > 0)
				fileExportList.append("/").append("html");
			else
				fileExportList.append("html");

			exportArgMap.put("html.filename", getTrimmedProperty("html_file_name"));
			if (!"".equals(getTrimmedProperty("html_image_path")))
				exportArgMap.put("html.imagepath", PropertiesManager.replaceSCHHOME(getTrimmedProperty("html_image_path")));
			if (!"".equals(getTrimmedProperty("html_x_offset")))
				exportArgMap.put("html.offsetx", getTrimmedProperty("html_x_offset"));
			if (!"".equals(getTrimmedProperty("html_y_offset")))
				exportArgMap.put("html.offsety", getTrimmedProperty("html_y_offset"));
			if (!"".equals(getTrimmedProperty("html_page_space_height")))
				exportArgMap.put("html.vertical", getTrimmedProperty("html_page_space_height"));
			if (!"".equals(getTrimmedProperty("html_page_space_width")))
				exportArgMap.put("html.horizontal", getTrimmedProperty("html_page_space_width"));
		}

		if ("check".equalsIgnoreCase(getTrimmedProperty("ozz_output_check"))) {
			if (fileExportList.length() > 0)
				fileExportList.append("/").append("ozd");
			else
				fileExportList.append("ozd");

			exportArgMap.put("ozd.filename", getTrimmedProperty("ozz_output_name"));
			exportArgMap.put("ozd.password", getTrimmedProperty("ozz_password"));
			exportArgMap.put("ozd.memoallowed", ""
					+ "check".equalsIgnoreCase(getTrimmedProperty("ozz_memo_allowed_check")));
		}

		if ("check".equalsIgnoreCase(getTrimmedProperty("pdf_output_check"))) {
			if (fileExportList.length() > 0)
				fileExportList.append("/").append("pdf");
			else
				fileExportList.append("pdf");

			exportArgMap.put("pdf.filename", getTrimmedProperty("pdf_output_name"));
		}

		// 2.6. Export to Local Store Information
		content.append("\u0007");
		content.append("## Export Local Store").append("\u0007");
		content.append("file_export_list").append("=").append(fileExportList.toString()).append(
				"\u0007");
		Set argKeys = exportArgMap.keySet();
		String[] keyArrays = (String[]) (argKeys.toArray(new String[0]));
		for (int i = 0; i < argKeys.size(); i++) {
			content.append("expArg").append(".").append(keyArrays[i]).append("=").append(
					exportArgMap.get(keyArrays[i])).append("\u0007");
		}

		//////////////
		// 3. Parameters
		//////////////
		content.append("\u0007");
		content.append("\u0007");
		content.append("############ Parameter : ############").append("\u0007");
		content.append("##** parameter_count = i").append("\u0007");
		content.append("##** parameter_name_1 = .....").append("\u0007");
		content.append("##** parameter_value_1 = .....").append("\u0007");
		content.append("##**           :").append("\u0007");
		content.append("##** parameter_name_i = .....").append("\u0007");
		content.append("##** parameter_value_i = .....").append("\u0007");
		// the parameter count is always written as 0
		content.append("parameter_count").append("=").append(0).append("\u0007");
		for (int i = 1; i <= 0; i++) {
			content.append("parameter_name").append('_').append(i).append('=').append(
					getTrimmedProperty("parameter_name" + "_" + i)).append("\u0007");
			content.append("parameter_value").append('_').append(i).append('=').append(
					getTrimmedProperty("parameter_value" + "_" + i)).append("\u0007");
		}

		//////////////
		// 4. ODI Parameters
		//////////////
		content.append("\u0007");
		content.append("\u0007");
		content.append("############ ODI Parameter : ############").append("\u0007");
		content.append("##** odi_parameter_count = i").append("\u0007");
		content.append("##** odi_parameter_name_1 = .....").append("\u0007");
		content.append("##** odi_parameter_value_1 = .....").append("\u0007");
		content.append("##**           :").append("\u0007");
		content.append("##** parameter_name_i = .....").append("\u0007");
		content.append("##** parameter_value_i = .....").append("\u0007");
		// an empty parameter count is treated as 0
		String parameterCount = getTrimmedProperty("parameter_count");
		if (parameterCount == null || parameterCount.equals(""))
			parameterCount = "0";
		content.append("odi_parameter_count").append("=").append(parameterCount).append("\u0007");

		// 4.1. parameter values
		for (int i = 1; i <= Integer.parseInt(parameterCount); i++) {

			content.append("odi_parameter_name").append('_').append(i).append('=').append(
					getTrimmedProperty("parameter_name" + "_" + i)).append("\u0007");

			content.append("odi_parameter_value").append('_').append(i).append('=').append(
					getTrimmedProperty("parameter_value" + "_" + i)).append("\u0007");
		}

		// 4.2. External Program
		content.append("\u0007");
		content.append("## External Program").append("\u0007");

		String externalProgramCheck = getTrimmedProperty("external_program_check");
		boolean externalProgramCheckFlag = externalProgramCheck.equalsIgnoreCase("check") ? true
				: false;
		content.append("external_program_check").append("=").append(externalProgramCheck).append("\u0007");

		content.append("external_program_command").append("=").append(
				externalProgramCheckFlag ? getTrimmedProperty("external_program_command")
						: "").append("\u0007");

		//////////////
		// 5. Schedule Time
		//////////////
		content.append("\u0007");
		content.append("\u0007");
		content.append("############ Schedule Time : ############").append("\u0007");

		// 5.1. launch type
		content
				.append("##** launch_type = immediately / once / periodically")
				.append("\u0007");
		String launchType = getTrimmedProperty("launch_type");
		content.append("launch_type").append("=").append(launchType).append("\u0007");

		// 5.2. Once Execution
		content.append("\u0007");
		content.append("## Once Execetion").append("\u0007");
		boolean onceLaunchTypeFlag = launchType.equalsIgnoreCase("once") ? true : false;

		content.append("execution_year").append("=").append(
				onceLaunchTypeFlag ? getTrimmedProperty("execution_year") : "").append(
				"\u0007");
		content.append("execution_month").append("=").append(
				onceLaunchTypeFlag ? getTrimmedProperty("execution_month") : "").append(
				"\u0007");
		content.append("execution_day").append("=").append(
				onceLaunchTypeFlag ? getTrimmedProperty("execution_day") : "").append(
				"\u0007");
		content.append("execution_hour").append("=").append(
				onceLaunchTypeFlag ? getTrimmedProperty("execution_hour") : "").append(
				"\u0007");
		content.append("execution_min").append("=").append(
				onceLaunchTypeFlag ? getTrimmedProperty("execution_min") : "").append("\u0007");

		// 5.3. Periodically Execution
		content.append("\u0007");
		content.append("## Periodically Execution").append("\u0007");
		boolean perLaunchTypeFlag = launchType.equalsIgnoreCase("periodically") ? true : false;

		// 5.3.1. Common fields
		// 5.3.1.1. 시작일시
		content.append("\u0007");
		content.append("#### Periodically Execution - Start Date Configuration").append("\u0007");
		content.append("start_year").append("=").append(
				perLaunchTypeFlag ? getTrimmedProperty("start_year") : "").append("\u0007");
		content.append("start_month").append("=").append(
				perLaunchTypeFlag ? getTrimmedProperty("start_month") : "").append("\u0007");
		content.append("start_day").append("=").append(
				perLaunchTypeFlag ? getTrimmedProperty("start_day") : "").append("\u0007");
		// 5.3.1.2. 마지막일시
		content.append("\u0007");
		content.append("#### Periodically Execution - End Date Configuration").append("\u0007");
		// the end date is always written empty
		content.append("end_year").append("=").append("\u0007");
		content.append("end_month").append("=").append("\u0007");
		content.append("end_day").append("=").append("\u0007");

		// 5.3.1.3. 휴일 중지
		content.append("\u0007");
		content.append("#### Periodically Execution - Task Holiday").append("\u0007");
		content.append("task_holiday").append("=").append(
				perLaunchTypeFlag ? getTrimmedProperty("task_holiday") : "").append("\u0007");

		// 5.3.2. Day type fields
		content.append("\u0007");
		content.append("#### Periodically Execution - Days Configuration").append("\u0007");
		content.append("##** periodically_execution_day_type = daily / weekly / monthly").append(
				"\u0007");
		String execDayType = getTrimmedProperty("periodically_execution_day_type");

		content.append("periodically_execution_day_type").append("=").append(
				perLaunchTypeFlag ? execDayType : "").append("\u0007");

		// 5.3.2.1. Daily Values
		content.append("\u0007");
		content.append("###### Periodically Execution - Days Configuration - Daily").append("\u0007");
		content
				.append("##** daily_type = specific_day[daily_every_days] / weekday")
				.append("\u0007");
		String dailyType = getTrimmedProperty("daily_type");
		boolean dailyTypeFlag = perLaunchTypeFlag && execDayType.equalsIgnoreCase("daily") ? true
				: false;

		content.append("daily_type").append("=").append(dailyTypeFlag ? dailyType : "")
				.append("\u0007");
		boolean dailySpecificDayFlag = dailyTypeFlag
				&& dailyType.equalsIgnoreCase("specific_day") ? true : false;
		content.append("daily_every_days").append("=").append(
				dailySpecificDayFlag ? getTrimmedProperty("daily_every_days") : "").append(
				"\u0007");

		// 5.3.2.2. Weekly Values
		content.append("\u0007");
		content.append("###### Periodically Execution - Days Configuration - Weekly").append("\u0007");
		boolean weeklyFlag = perLaunchTypeFlag && execDayType.equalsIgnoreCase("weekly") ? true
				: false;
		content.append("weekly_every_weeks").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_every_weeks") : "").append("\u0007");
		content.append("weekly_sunday_check").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_sunday_check") : "").append("\u0007");
		content.append("weekly_monday_check").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_monday_check") : "").append("\u0007");
		content.append("weekly_tuesday_check").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_tuesday_check") : "").append("\u0007");
		content.append("weekly_wednesday_check").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_wednesday_check") : "").append("\u0007");
		content.append("weekly_thursday_check").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_thursday_check") : "").append("\u0007");
		content.append("weekly_friday_check").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_friday_check") : "").append("\u0007");
		content.append("weekly_saturday_check").append("=").append(
				weeklyFlag ? getTrimmedProperty("weekly_saturday_check") : "").append("\u0007");

		// 5.3.2.3. Monthly Values
		content.append("\u0007");
		content.append("###### Periodically Execution - Days Configuration - Monthly").append("\u0007");
		boolean monthlyFlag = perLaunchTypeFlag && execDayType.equalsIgnoreCase("monthly") ? true
				: false;
		content.append("monthly_every_months").append("=").append(
				monthlyFlag ? getTrimmedProperty("monthly_every_months") : "").append("\u0007");

		content
				.append(
						"##** monthly_type = specific_day[monthly_days] / day_of_week[monthly_which_week, monthly_which_week_day] / user_defined[monthly_user_defined_days]")
				.append("\u0007");
		content
				.append(
						"##** monthly_which_week = (T1 / T2 / T3 / T4 / T5), monthly_which_week_day = (sunday / monday / tuesday / ...  / saturday)")
				.append("\u0007");
		content.append("##** monthly_user_defined_days = ex) 1,5,7,19.... (in ascending powers)").append(
				"\u0007");

		String monthlyType = getTrimmedProperty("monthly_type");
		boolean specificDayFlag = monthlyFlag && monthlyType.equalsIgnoreCase("specific_day") ? true
				: false;
		content.append("monthly_type").append("=").append(monthlyFlag ? monthlyType : "")
				.append("\u0007");
		content.append("monthly_days").append("=").append(
				specificDayFlag ? getTrimmedProperty("monthly_days") : "").append("\u0007");
		boolean dayOfWeekFlag = monthlyFlag && monthlyType.equalsIgnoreCase("day_of_week") ? true
				: false;
		content.append("monthly_which_week").append("=").append(
				dayOfWeekFlag ? getTrimmedProperty("monthly_which_week") : "").append("\u0007");
		content.append("monthly_which_week_day").append("=").append(
				dayOfWeekFlag ? getTrimmedProperty("monthly_which_week_day") : "").append("\u0007");
		boolean userDefinedDaysFlag = monthlyFlag && monthlyType.equalsIgnoreCase("user_defined") ? true
				: false;
		content.append("monthly_user_defined_days").append("=").append(
				userDefinedDaysFlag ? getTrimmedProperty("monthly_user_defined_days") : "").append(
				"\u0007");
		

		// 5.3.3. Time Type fields
		content.append("\u0007");
		content.append("#### Periodically Execution - Time Configuration").append("\u0007");
		String execTimeType = getTrimmedProperty("periodically_execution_time_type");
		content.append("periodically_execution_time_type").append("=").append(perLaunchTypeFlag ? execTimeType : "")
				.append("\u0007");

		// 5.3.3.1. Once Time Values
		content.append("\u0007");
		content.append("###### Periodically Execution - Time Configuration - Once").append("\u0007");
		boolean onceTimeFlag = perLaunchTypeFlag && execTimeType.equalsIgnoreCase("once") ? true
				: false;
		content.append("once_hour").append("=").append(
				onceTimeFlag ? getTrimmedProperty("once_hour") : "").append("\u0007");
		content.append("once_min").append("=").append(
				onceTimeFlag ? getTrimmedProperty("once_min") : "").append("\u0007");

		// 5.3.3.2. Repeat Time Values
		content.append("\u0007");
		content.append("###### Periodically Execution - Time Configuration - Repeat").append("\u0007");
		boolean repeatFlag = perLaunchTypeFlag && execTimeType.equalsIgnoreCase("repeat") ? true
				: false;
		content.append("repeat_every_hours").append("=").append(
				repeatFlag ? getTrimmedProperty("repeat_every_hours") : "").append("\u0007");
		content.append("repeat_every_minutes").append("=").append(
				repeatFlag ? getTrimmedProperty("repeat_every_minutes") : "").append("\u0007");
		content.append("repeat_start_hour").append("=").append(
				repeatFlag ? getTrimmedProperty("repeat_start_hour") : "").append("\u0007");
		content.append("repeat_start_minute").append("=").append(
				repeatFlag ? getTrimmedProperty("repeat_start_minute") : "").append("\u0007");
		content.append("repeat_end_hour").append("=").append(
				repeatFlag ? getTrimmedProperty("repeat_end_hour") : "").append("\u0007");
		content.append("repeat_end_minute").append("=").append(
				repeatFlag ? getTrimmedProperty("repeat_end_minute") : "").append("\u0007");

		// 5.3.3.3. User Defined Time Values
		content.append("\u0007");
		content.append("###### Periodically Execution - Time Configuration - User_Defined").append(
				"\u0007");
		content.append("##** user_defined_time = ex) 01:10,04:50,17:25 .... (in ascending powers)")
				.append("\u0007");
		boolean userDefinedTimeFlag = perLaunchTypeFlag && execTimeType.equalsIgnoreCase("user_defined") ? true
				: false;
		content.append("user_defined_time").append("=").append(
				userDefinedTimeFlag ? getTrimmedProperty("user_defined_time") : "").append(
				"\u0007");

		return encode(content.toString());
	}

	/**
	 * 텍스트를 0x95로 감싼다.
	 */
	static byte[] encode(String s) {
		byte[] b = s.getBytes();

		int offset, offset2;
		int mask;

		byte rotator = 0;

		for (int i = 0; i < b.length; i++) {
			b[i] ^= 0xFFFFFF95;

			offset = rotateAmount(i);
			offset2 = 8 - offset;
			mask = highBitMask(offset);

			byte h = (byte) ((b[i] & mask) >>> offset);
			b[i] = (byte) ((b[i] << offset2 | h) ^ rotator);
			rotator = b[i];
		}

		rotator = (byte) 0x90;
		byte[] nb = new byte[b.length + 1];
		nb[0] = rotator;
		for (int i = 0; i < b.length; i++) {
			nb[i + 1] = b[i];
		}

		return nb;
	}

	private String getRequiredProperty(String key) throws SchedulerException {
		String v = properties.getProperty(key);
		if (v == null) {
			throw new SchedulerException("There is no '" + key + "' field at properties.");
		}
		v = v.trim();
		if (v.equals("")) {
			throw new SchedulerException("There is no value in '" + key + "' field at properties.");
		}
		return v;

	}

	/**
	 * @param trimFlag :false이면 ozs와 동일하게 받아옴.
	 */
	private String getProperty(String key, boolean trimFlag) throws SchedulerException {
		if (trimFlag) {
			return properties.getProperty(key, "").trim();
		} else {
			return properties.getProperty(key, "");
		}
	}

	private String getTrimmedProperty(String key) throws SchedulerException {
		return getProperty(key, true);
	}

	/**
	 * This method converts an old version ozs to new ozs.
	 * 
	 * @param oldPath old ozs file path
	 * @param newPath new ozs file path
	 */
	public static void convert(String oldPath, String newPath) throws IOException, SchedulerException {
		try {
			
			String oPath = FileUtils.resolveHomePath(oldPath);
			String nPath = FileUtils.resolveHomePath(newPath);
			
			if ((new File(oPath)).equals(new File(nPath))) {
				throw new SchedulerException(20704000,
						"oldPath and newPath can not be same");
			}

			if (newPath.endsWith(".ozs") && !oldPath.endsWith(".ozs")) {
				throw new SchedulerException(20704000,
						"if newPath is ozs file, then oldPath also can be ozs file.");
			}

			String[] oldPaths = FileUtils.listOzsFiles(oldPath);

			// 상위 디렉토리가 없으면 만든다.
			FileUtils.createParentDirs(nPath);

			String buff = "";
			BufferedOutputStream bos = null;

			File file = null;
			OzsFile ozsFile = null;

			for (int i = 0; i < oldPaths.length; i++) {
				file = new File(FileUtils.resolveHomePath(oldPaths[i]));
				ozsFile = new OzsFile(file.getAbsolutePath());

				String filePath = "";
				if (!nPath.endsWith(".ozs")) {
					filePath = nPath + "/" + file.getName();
				} else {
					filePath = nPath;
				}

				bos = new BufferedOutputStream(new FileOutputStream(filePath));
				bos.write(ozsFile.buildContent());

				try {
					bos.close();
				} catch (Exception e) {
				}
			}



		} catch (SchedulerException se) {
			if (se.getErrorCode() == 0) {
				throw new SchedulerException(20704000, se.getMessage());
			} else {
				throw se;
			}
		}
	}
}
