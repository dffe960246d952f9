/*
 * Reads a start date, end date and scheduled task ID from the console, asks the scheduler through
 * OutterAPI for matching execution results and prints each one. Any prompt may be left blank,
 * which passes an empty string as that filter; entering /q at a prompt ends the program through
 * the inherited readLine. A malformed date or a SchedulerException ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.client.OutterAPI;

/**
 *	스케줄러에 등록된 작업별 실행 리스트를 보여준다.
 */
public class SCResult extends SchedulerCommand {

	/**
	 * 날짜 검사에 사용될 SimpleDateFormat.
	 */
	private SimpleDateFormat dateFormat;
  
	/**
	 *	Constructs a new SCResult object.
	 */
	public SCResult() {
		this.dateFormat	= new SimpleDateFormat("yyyy-MM-dd");

		// Strict parsing makes an impossible day, such as the thirtieth of February, fail instead
		// of rolling over into the next month.
		this.dateFormat.setLenient(false);
	}
	
	public void execute(ServerInfo serverInfo, Object cpInstance) {
		String scheduledFileName, startDate, endDate;
		
		TaskResult[]	resultList;
    	Vector			list	= new Vector();

    	this.info	= serverInfo;

		out.println("**** Show execution result of scheduled tasks.");
		out.println("\n[Enter] : No Input, [/q] : Quit\n");
				
		out.print("Please input start date [yyyy-mm-dd] : ");
		startDate		= this.checkDate(this.readLine());
		
		out.print("Please input end date [yyyy-mm-dd] : ");
		endDate			= this.checkDate(this.readLine());
		
		out.println("Please input scheduled task ID (scheduling infomation file name) (*.ozs) : ");
		scheduledFileName	= this.readLine();
		
		// Appends the extension only to a non-empty ID that lacks it, so "daily" becomes
		// "daily.ozs" while a blank ID stays blank.
		if(!scheduledFileName.equals("") && !scheduledFileName.endsWith(".ozs"))
			scheduledFileName	= scheduledFileName+".ozs";

		out.println("\n[Start date : " + startDate + ", End date : " + endDate + ", Task ID : " + scheduledFileName + "]\n");

		try {
			resultList	= (((OutterAPI)cpInstance).getTaskResultList(this.info, startDate, endDate, scheduledFileName));

			// A null reply is treated as an empty result set, so the "no scheduled task" message
			// is printed instead of failing in the loop.
			if(resultList == null)
				resultList	= new TaskResult[0];

			for(int i=0;i<resultList.length;i++)
				list.add(resultList[i]);
		} catch(SchedulerException e) {
			out.println("<ERROR> Can't get execution result of scheduled tasks. :\n" +	e.getMessage());
			System.exit(1);
		}
		
		for(int i=0;i<list.size();i++) {
			TaskResult	data	= (TaskResult)list.elementAt(i);
			out.println("------- Task ID : " + data.taskID + " -------");
			out.println("Complete Time    : " + data.completedTime);
			out.println("Is Successful    : " + data.isSuccessful);
			out.println("Report Name      : " + data.formFileName);
			if(data.paramInfo.equals("")) {
				out.println("Parameter Info : ");
			} else 
				out.println("Parameter Info :\n" + data.paramInfo);			
			out.println("Launch Type      : " + data.schedulingType);
			out.println("Export File List : " + data.exportFileList);
			out.println("Error Message    : " + data.errorMsg);
			
		} // end for
		
		if(list.size() == 0)
			out.println("There is no scheduled task.");
		
	} // end of execute
	
	/**
	 * 날짜가 올바른지 검사한다.<br>
	 * 올바르지 않은 형태라면 오류 메시지를 뿌리고 종료하게 된다. 
	 *
	 * @param	date	시작 또는 끝 날짜.
	 * @return		파라미터로 받은 date.
	 */
	private final String checkDate(String date) {
		try {
			// A blank date is returned as is, leaving that end of the range unset.
			if(date.equals(""))
				return date;
			
			// The pattern's year field would accept more than four digits, so a first '-' past
			// index 4 is rejected here, as in "12345-01-01", where it sits at index 5.
			if(date.indexOf('-') > 4)
				throw new ParseException("Year is very large.", 0);
		
			dateFormat.parse(date);
		} catch (ParseException e) {
				out.println("<ERROR> '" + date + "' can't be parsed as a 'yyyy-mm-dd' date. :\n" + e.getMessage());
				System.exit(1);
		}
		
		return date;
	} // end of checkDate

} // end of class SCResult
