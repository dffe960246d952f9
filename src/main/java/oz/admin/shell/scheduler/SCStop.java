/*
 * Sends a stop request to the scheduler through OutterAPI.stopScheduler with the given server info
 * and a true flag, then reports that the request was sent; a SchedulerException is printed and
 * ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;

/**
 *	스케줄러를 종료한다.
 */
public class SCStop extends SchedulerCommand {
	
	public void execute(ServerInfo serverInfo, Object cpInstance) {
		OutterAPI	outterAPI	= null;
			
		out.println("**** Terminate OZ Scheduler.");
		out.println();
		
		outterAPI	= (OutterAPI)cpInstance;
						
		try {
			outterAPI.stopScheduler(serverInfo, true);
			
			out.println("Successfully send request to terminate OZ Scheduler.");
		} catch(SchedulerException e) {
			out.println("<ERROR> Can't terminate OZ Scheduler. :\n" +	e.getMessage());
			System.exit(1);
		}

	} // end of execute

} // end of SCStop
