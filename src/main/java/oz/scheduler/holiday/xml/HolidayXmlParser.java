package oz.scheduler.holiday.xml;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.OZMap;
import oz.version.OZSCHEDULERVER;

/**
 * Holiday Xml Parser 들의 추상 클래스
 *
 *    
 */
public abstract class HolidayXmlParser
{
	protected static OZLog cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".HolidayXmlParser");

	public HolidayXmlParser()
	{
	}

		/**
		 * XML문서를 읽어서 Holiday에 설정한다.
		 *
		 * @param taskHolidays 작업 휴일 Map
		 * @param taskHolidayGroups 작업 휴일 그룹 Map
		 * @param fileName 작업 휴일 XML 문서명
		 */
		public abstract void load(OZMap taskHolidays, OZMap taskHolidayGroups, String fileName) throws SchedulerException;


		/**
		 * Holiday XML 문서를 생성한다.
		 * 
		 * @param taskHolidays 작업 휴일 Map
		 * @param taskHolidayGroups 작업 휴일 그룹 Map 
		 * @param fileName 작업 휴일 XML 문서명
		 */
		public abstract void save(OZMap taskHolidays, OZMap taskHolidayGroups, String fileName) throws SchedulerException;

		/**
		 * 파일이 없으면 빈 루트 요소만 가진 XML 문서를 만든다.
		 */
		protected void makeXml(String fileName)
		{
			File file = new File(fileName);
			FileOutputStream out = null;
			PrintWriter writer = null;
			if(file.exists()) return;
			
			try
			{
				// Writes bytes through the default charset while declaring UTF-8; this holds
				// because the content is ASCII only.
				out = new FileOutputStream(fileName, false);
				writer = new PrintWriter(new OutputStreamWriter(out));
				
				writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.println("<TASK-HOLIDAY-ROOT>");
				writer.println("</TASK-HOLIDAY-ROOT>");
				writer.flush();
			}
			catch(Exception e)
			{
				cat.warn("TaskHoliday.xml file is not Exists. Task holiday option is false.");
				// If the file cannot be created, the task holiday option is switched off instead
				// of an error being thrown; load then fails on parsing.
				PropertiesManager.setTaskHoliday("false");
				
			}
			finally
			{
				try
				{
					if(out != null) out.close();
				}
				catch(Exception ign){}
			}
		}
}
