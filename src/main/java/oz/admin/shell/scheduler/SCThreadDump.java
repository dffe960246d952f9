/*
 * Fetches the scheduler's thread dump text through OutterAPI and prints it between separator
 * lines; if the call throws SchedulerException, the message is printed and the process exits with
 * status 1 before the closing separator.
 */
package oz.admin.shell.scheduler;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;

/**
 * 스케줄러의 스레드 덤프를 내보낸다.
 */
public class SCThreadDump extends SchedulerCommand {
	
	public SCThreadDump() {
	}

	public void execute(ServerInfo serverInfo, Object cpInstance)	{
		OutterAPI				outterAPI				= (OutterAPI)cpInstance;	// 원격 객체

		out.println("--  Thread  Dump -----------------------------------------");
		try {
			out.print(outterAPI.getThreadDump());
		} catch(SchedulerException e) {
			out.println("Failed to retrieve scheduler version informations :\n" + e.getMessage());
			System.exit(1);
		}
		out.println("----------------------------------------------------------");
	} // end of execute

} // end of class
