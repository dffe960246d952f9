/*
 * Removes one scheduled task by ID. Blank input prompts again, and .ozs is appended when missing
 * so the ID matches the file-name form SCLoadRemote stores as cfg.task_id. A SchedulerException
 * ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;

public class SCRemove extends SchedulerCommand {

	public SCRemove() {

	}

	@Override
	public void execute(ServerInfo info, Object api) {
		this.info = info;
		out.println("**** Remove a scheduled task.\n");

		String taskID;
		while (true) {
			out.println("Please input scheduled task ID ([/q] : Quit) : ");
			taskID = readLine();
			if (!taskID.equals("")) {
				break;
			}
		}

		// 파일 이름이 .ozs로 끝나지 않으면 .ozs 접미사를 붙인다.
		if (!taskID.endsWith(".ozs")) {
			taskID += ".ozs";
		}

		out.println("\n[Task ID(File name) : " + taskID + "]\n");

		try {
			((OutterAPI) api).removeTaskInfo(info, taskID);

			out.println("Successfully remove a scheduled task.");
		} catch (SchedulerException e) {
			out.println("<ERROR> Can't remove a scheduled task. :\n" + e.getMessage());
			System.exit(1);
		}
	}
}
