/*
 * Lists the scheduled tasks held by the scheduler and lets the user act on them by their list
 * numbers. printTaskList fetches the tasks through OutterAPI into the tasks vector and prints them
 * numbered from 1. readTaskIds turns typed numbers back into task IDs by indexing that same
 * vector, so a selection only means something against the most recent listing. Pause, resume and
 * remove first go through validateTaskIds, which refuses the whole selection if any chosen task
 * shows status R; download skips that check. After every menu action the list is fetched and
 * printed again.
 */
package oz.admin.shell.scheduler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;
import oz.util.archive.PathNormalizer;

public class SCList extends SchedulerCommand {

	/**
	 * Task snapshot from the last printTaskList call. List number n is element n-1, and the vector
	 * is cleared before each refetch so old and new entries never mix.
	 */
	private Vector tasks = new Vector();

	private OutterAPI api;
	
	private void printTaskList() {
		out.println();
		out.println("**** List scheduled tasks.");

		tasks.clear();
		try {
			ScheduledTask[] taskList = api.getTaskInfoList(info);
			// A null reply from the server is treated as zero tasks, which execute then reports as
			// no scheduled task.
			if (taskList == null) {
				taskList = new ScheduledTask[0];
			}
			for (int i = 0; i < taskList.length; i++) {
				tasks.add(taskList[i]);
			}
		} catch (SchedulerException e) {
			out.println("<ERROR> Can't get scheduled task list. :\n" + e.getMessage());
			// Failing to fetch the list ends the whole process with status 1 rather than returning
			// to the menu.
			System.exit(1);
		}

		out.println("\n(S) : (W) - Waiting");
		out.println("(S) : (R) - Running");
		out.println("(S) : (P) - Scheduling Pause");
		out.println("----------------------------------------------------------------------------");
		out.println("(x) Task ID                             Report Name");
		out.println("(S) Launch Type            Last Run Time                 Next Run Time");
		out.println("----------------------------------------------------------------------------");

		for (int i = 1; i <= tasks.size(); i++) {
			ScheduledTask task = (ScheduledTask) tasks.elementAt(i - 1);
			String no = "(" + i + ") ";
			out.println(no + task.taskID + "  " + task.reportName);
			out.print("(" + task.status + ") " + task.schedulingTypeStr);
			// Pads launch types of 11 and 12 characters with 8 and 9 spaces. Other lengths get no
			// padding, so their last-run column shifts.
			if (task.schedulingTypeStr.length() == 11) {
				out.print("        ");
			} else if (task.schedulingTypeStr.length() == 12) {
				out.print("         ");
			}
			out.print(task.lastRunTimeStr);
			// Pads the last run time to a 32-character column; a 19-character time gets 13 spaces,
			// and one of 32 or more characters gets none.
			int lastRunTimeLen = 32;
			for (int j = 0; j < lastRunTimeLen - task.lastRunTimeStr.length(); j++) {
				out.print(' ');
			}
			out.println(task.nextRunTimeStr);
		}
		out.println();
	}

	@Override
	public void execute(ServerInfo info, Object api) {
		// Kept in fields because printTaskList and every action method read them rather than
		// taking parameters.
		this.info = info;
		this.api = (OutterAPI) api;

		printTaskList();

		// With no tasks the command ends before the menu is offered.
		if (tasks.size() == 0) {
			out.println("There is no scheduled task.");
			return;
		}

		while (true) {
			out.print("[D]ownload / [E]liminate / [P]ause / [R]esume / re-[L]oad? ([/q] : Quit) : ");
			// Input that matches no letter, including an empty line, falls through every branch
			// and the prompt is shown again without relisting.
			String command = readLine();
			if (command.equalsIgnoreCase("D")) {
				downloadTasks();
				printTaskList();
			}
			if (command.equalsIgnoreCase("E")) {
				removeTasks();
				printTaskList();
			}
			if (command.equalsIgnoreCase("P")) {
				pauseTasks();
				printTaskList();
			}
			if (command.equalsIgnoreCase("R")) {
				resumeTasks();
				printTaskList();
			}
			if (command.equalsIgnoreCase("L")) {
				printTaskList();
			}
		}
	}

	/**
	 * Returns the IDs chosen through readTaskIds, or null if any of them is marked R in the last
	 * listing. One running task therefore cancels the whole pause, resume or remove request, and
	 * the caller relists.
	 */
	private String[] validateTaskIds() {
		String[] targets = readTaskIds();

		for (int i = 0; i < targets.length; i++) {
			for (int j = 0; j < tasks.size(); j++) {
				ScheduledTask task = (ScheduledTask) tasks.elementAt(j);
				if (targets[i].equals(task.taskID) && task.status == 'R') {
					out.println("<ERROR> [Task ID : " + targets[i] + "] Maybe, scheduled task is running. Commander will reload list and after reloading, please input numbers again...");
					return null;
				}
			}
		}
		return targets;
	}

	private boolean pauseTasks() {
		String[] targets = validateTaskIds();
		if (targets == null) {
			return false;
		}

		for (int i = 0; i < targets.length; i++) {
			// Each ID is sent in its own call, so a failure is reported for that task and the loop
			// goes on with the rest.
			try {
				api.setTaskPause(info, targets[i]);
				out.println("[Task ID : " + targets[i] + "] Scheduled task is successfully paused.");
			} catch (SchedulerException e) {
				out.println("<ERROR> [Task ID : " + targets[i] + "] Scheduled task can't be paused. :\n" + e.getMessage());
			}
		}
		return true;
	}

	private boolean resumeTasks() {
		String[] targets = validateTaskIds();
		if (targets == null) {
			return false;
		}

		for (int i = 0; i < targets.length; i++) {
			try {
				api.setTaskResume(info, targets[i]);
				out.println("[Task ID : " + targets[i] + "] Scheduled task is successfully resumed.");
			} catch (SchedulerException e) {
				out.println("<ERROR> [Task ID : " + targets[i] + "] Scheduled task can't be resumed. :\n" + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Prompts until it gets a usable selection. An empty line or a parse or range error prompts
	 * again, and all returns every ID in list order.
	 */
	private String[] readTaskIds() {
		while (true) {
			out.println("Please input numbers of target tasks. (ex1> 1,3,5-8 / ex2> all) ([/q] : Quit) :");
			String text = readLine();
			if (text.equals("")) {
				continue;
			}
			if (text.equalsIgnoreCase("all")) {
				String[] taskIDs = new String[tasks.size()];
				for (int i = 0; i < tasks.size(); i++) {
					taskIDs[i] = ((ScheduledTask) tasks.elementAt(i)).taskID;
				}
				return taskIDs;
			} else {
				// 다수의 태스크 정보들을 관리하기 위한 스트링 토크나이저 생성
				StringTokenizer st = new StringTokenizer(text, ",-", true);

				// 입력된 숫자들을 ','로 구분짓는 스트링 버퍼를 생성한다.
				StringBuffer sb = new StringBuffer(150);
				String token;
				String preToken = null;
				int count = 0;
				// Delimiters come back as tokens so a range can be spotted. For 1,3,5-8 the tokens
				// are 1 , 3 , 5 - 8: 5 sets preToken, the dash reads 8 and appends 6, 7 and 8. The
				// buffer becomes 1,3,5,6,7,8, and count is 6.
				try {
					while (st.hasMoreTokens()) {
						token = st.nextToken();
						if (token.equals(",")) {
							continue;
						} else if (token.equals("-")) {
							// A dash with nothing before it leaves preToken null and fails to
							// parse, and a trailing dash has no next token; both land in the
							// warning handlers below. A range whose end is below its start adds
							// nothing past the start.
							int end = Integer.parseInt(st.nextToken());
							for (int i = Integer.parseInt(preToken) + 1; i <= end; i++) {
								sb.append(i).append(',');
								count++;
							}
						} else {
							sb.append(token).append(',');
							count++;
							preToken = token;
						}
					}
					// 리스트 번호가 쉼표로 구분되어 있는 문자열로부터 문자열 토크나이저 생성
					StringTokenizer st2 = new StringTokenizer(sb.toString(), ",");
					String[] taskIDs = new String[count];

					// 문자열로 구성되어 있는 태스크 ID들을 각각의 태스크 ID 정보 배열에 집어넣는다.
					int i = 0;
					while (st2.hasMoreTokens()) {
						// Numbers are 1-based. A 0 or a number beyond the list makes elementAt
						// throw ArrayIndexOutOfBoundsException, which is caught below as an
						// out-of-bounds warning.
						final ScheduledTask task = (ScheduledTask) tasks.elementAt(Integer.parseInt(st2.nextToken()) - 1);
						taskIDs[i++] = task.taskID;
					}
					return taskIDs;
				} catch (ArrayIndexOutOfBoundsException e) {
					out.println("<WARNING> The range of numbers is out of bounds.");
				} catch (NumberFormatException e) {
					out.println("<WARNING> Invalid number format. : " + e.getMessage());
				} catch (NoSuchElementException e) {
					out.println("<WARNING> Invalid number format. : " + text);
				}
			}
		}
	}

	private void downloadTasks() {
		// Downloads do not go through validateTaskIds, so a task marked R can still be downloaded.
		String[] targets = readTaskIds();

		out.println("Please input a local directory name ([Enter] : current directory, [/q] : Quit) : ");
		String localDir = readLine();
		if (localDir.equals("")) {
			localDir = ".";
		}

		// A local path that exists but is not a directory, or that cannot be created, ends the
		// process with status 1.
		File dir = new File(PathNormalizer.normalize(localDir));
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				out.println("<ERROR> '" + localDir + "' is not a directory");
				System.exit(1);
			}
		} else {
			if (dir.mkdirs() == false) {
				out.println("<ERROR> Can't make a directory '" + localDir + "'..");
				System.exit(1);
			}
		}

		for (int i = 0; i < targets.length; i++) {
			BufferedWriter bw = null;
			try {
				byte[] result = api.getTaskInfoFile(info, targets[i]);

				// 개행 문자를 이스케이프한 뒤 \07 문자를 실제 개행으로 변환한다.
				String strData = replaceString(new String(result), "\\n", "\\\\n");
				strData = replaceString(strData, "\n", "\\n");
				strData = replaceString(strData, "\07", "\n");

				// Each file is named after its task ID inside the chosen local directory and is
				// written by FileWriter in the platform default encoding.
				bw = new BufferedWriter(new FileWriter(new File(localDir, targets[i])));
				bw.write(strData);
				bw.close();

				out.println("[Task ID : " + targets[i] + "] Successfully download a scheduled task file.");
			} catch (SchedulerException e) {
				out.println("<ERROR> [Task ID : " + targets[i] + "] Can't download a scheduled task file. :\n" + e.getMessage());
			} catch (IOException e) {
				out.println("<ERROR> [Task ID : " + targets[i] + "] Can't write a scheduled task file. :\n" + e.getMessage());
			}
		}
	}

	private boolean removeTasks() {
		// Removal goes through the same running-task check as pause and resume. Each ID is removed
		// in its own call so one failure does not stop the rest.
		String[] targets = validateTaskIds();
		if (targets == null) {
			return false;
		}

		for (int i = 0; i < targets.length; i++) {
			try {
				api.removeTaskInfo(info, targets[i]);
				out.println("[Task ID : " + targets[i] + "] Successfully remove a scheduled task.");
			} catch (SchedulerException e) {
				out.println("<ERROR> [Task ID : " + targets[i] + "] Can't remove a scheduled task. :\n" + e.getMessage());
			}
		}
		return true;
	}
}
