/*
 * Asks the scheduler through OutterAPI for its admin-shell log trace and does not use the returned
 * value. A SchedulerException prints its message and ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;

public class SCLog extends SchedulerCommand {

	public SCLog() {
		
	}

	@Override
	public void execute(ServerInfo info, Object api) {
		OutterAPI op = (OutterAPI) api;
							
		try {
			op.getAdminShellSchedulerLogTrace();
		} catch (SchedulerException e) {
			out.println("Failed to retrieve scheduler version informations :\n" + e.getMessage());
			System.exit(1);
		}		
		
	}
}
