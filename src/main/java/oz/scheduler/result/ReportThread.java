/*
 * Runs one report task on its own thread by calling runToScheduler on the report API class through
 * reflection, then parses the returned newline-separated text. Every line is echoed to the shared
 * output buffer. Inside a block opened by a line containing "oz printer", fixed positions give the
 * status, printer, page count, total count, job names and message. Inside an "oz export" block,
 * the fifth line adds to the total count. success ends true only when the status line of the last
 * printer block is "0".
 */
package oz.scheduler.result;

import com.ralreto.log4oz.OZLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import oz.util.StringUtil2;

public class ReportThread extends Thread {
	private static Method runMethod = null;
	String taskInfo;
	OZLog log;
	boolean success = false;
	StringBuffer output = null;
	
	private int totalCount = 0;
	private String printer = "";
	private int pageCount = 0;
	private String jobNames = "";
	private String message = "";
        
	public ReportThread(OZLog log, StringBuffer output, String taskInfo) {
		this.taskInfo = taskInfo;
		this.log = log;
		this.output = output;
	}

	public String getMessage() {
		return message;
	}

	public String getJobNames() {
		return jobNames;
	}

	public String getPrinter() {
		return printer;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getPageCount() {
		return pageCount;
	}
	
	public void run() {
		String report = "";
		try {
                        Object obj = Class.forName("oz.api.OZReportAPI").newInstance();

			if (runMethod == null) {
				runMethod = obj.getClass().getMethod("runToScheduler",new Class[] { String.class, String.class, Object.class ,String.class});
			}

			String clName = Thread.currentThread().getName().replace(':', '_');
			String clStr = System.currentTimeMillis()+"_"+ clName;
				report = (String) runMethod
						.invoke(obj,
								new Object[] { taskInfo, "^OZSEP^", log, clStr.hashCode()+"" });
		} catch (Throwable e) {
			if (e instanceof InvocationTargetException) {
		        InvocationTargetException t = (InvocationTargetException) e;
		        if (t.getTargetException() != null) {
		          e = t.getTargetException();
		        }
			}
			output.append("oz app error " + e.getMessage());
			log.error("Applet Viewer ClassLoader Exception =" + e.getLocalizedMessage(), e);
			success = false;
		}

		String printer_str = "oz printer";
		String export_str = "oz export";
		
		boolean isReportRoot = false;
		int seq = 0;	// 결과를 해석하기 위한 시작 시점
		boolean isExportRoot = false;
		int exportSeq = 0;
		boolean succeeded = false;
		
		// If the call failed, report is still empty, so the loop doesn't run and success stays
		// false.
		StringTokenizer stringTokenizer = new StringTokenizer(report, "\n");
		while(stringTokenizer.hasMoreTokens()) {
			String token = stringTokenizer.nextToken();
			
			output.append(token);
			// seq is reset on the opening line, making it position 0; after it, position 2 holds
			// the status ("0" means success), 4 the printer, 5 the pages, 6 the count, 7 a job
			// name and 9 the message.
			if (!isReportRoot && token.indexOf(printer_str) >= 0) {
				isReportRoot = true;
				seq = 0;
			}
			// The closing line also contains "oz printer", but because the block is already open
			// it only closes it; the close check comes after the open check so the block ends on
			// its own line.
			if (isReportRoot && token.indexOf("/" + printer_str) >= 0) {
				isReportRoot = false;
			}
			
			if (isReportRoot) {
				switch (seq) {
				case 2 :
					if ("0".equals(token))
						succeeded = true;
					else
						succeeded = false;
					break;
				case 4 :
					printer = token;
					break;
				case 5 :
					// Counts from several printer blocks add up; a non-numeric line counts as 0.
					pageCount += StringUtil2.parseIntOrDefault(token, 0);
					break;
				case 6 :
					totalCount += StringUtil2.parseIntOrDefault(token, 0);
					break;				
				case 7 :
					// Job names from repeated blocks are joined with semicolons, e.g. "a" then "b"
					// gives "a;b".
					if (jobNames != null && jobNames.length() > 0) {
						jobNames += ";" + token;
					} else { 
						jobNames = token;
					}
					break;
				case 9 :
					message = token;
					break;
				}
			}
			seq++;

			// export 결과의 건수를 전체 건수에 더한다.
			if (!isExportRoot && token.indexOf(export_str) >= 0) {
				isExportRoot = true;
				exportSeq = 0;
			}
			if (isExportRoot && token.indexOf("/" + export_str) >= 0) {
				isExportRoot = false;
			}

			if (isExportRoot) {
				switch (exportSeq) {
				case 4 :
					totalCount += StringUtil2.parseInt(token);
					break;
				}
			}
			exportSeq++;
		}
		// With no printer block, succeeded keeps its initial false.
		success = succeeded;
	}
}
