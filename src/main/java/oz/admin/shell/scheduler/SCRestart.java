/*
 * Sends the scheduler a restart request through OutterAPI and reports only that the request was
 * sent. A SchedulerException prints its message and ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;

public class SCRestart extends SchedulerCommand {

	@Override
	public void execute(ServerInfo info, Object api) {
		out.println("**** Restart OZ Scheduler.");
		out.println();

		try {
			((OutterAPI) api).restartScheduler(info);
			out.println("Successfully send request to restart OZ Scheduler.");
		} catch (SchedulerException e) {
			out.println("<ERROR> Can't restart OZ Scheduler. :\n" + e.getMessage());
			System.exit(1);
		}
	}
}
