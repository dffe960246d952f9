package oz.scheduler.cp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.scheduler.main.SchedulerTestDaemon;
import oz.scheduler.main.TaskInfoManager;
import oz.scheduler.task.TaskConfigWriter;
import oz.scheduler.task.TaskInfo;
import oz.util.SortProperties;

/** The task store and the result log that the scheduler's requests rest on, through the daemon. */
public class OutterProcAPITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ServerInfo server() {
		return SchedulerTestDaemon.serverInfo(8003);
	}

	private static String entry(String date, String taskId, String ok, boolean withTaskNames) {
		return "#\u001e#\u001e#\u001eadmin\r\n" + date.replace("-", "") + " : " + taskId + "\r\nCompletedTime=" + date
				+ " 06:30:00.000 (1.5s)\r\nIsSuccessful=" + ok + "\r\nReportFile=report.ozr\r\nParameterInfo= 0{}\r\n"
				+ "SchedulingType=Periodically\r\nExportFileList=/r/" + taskId + ".pdf\r\nErrorMsg=\r\n"
				+ (withTaskNames ? "formCategoryName=/sales\r\ntask_name=" + taskId + "\r\ntask_group=/\r\n" : "");
	}

	/** Result entries, old ones without task names among them, are filtered by task ID pattern and date. */
	@Test(timeout = 60000)
	public void resultLogIsFilteredByTaskAndDate() throws Exception {
		File home = tmp.newFolder("scheduler");
		SchedulerTestDaemon d = SchedulerTestDaemon.start(home, "");
		try {
			File log = new File(home, "ScheduledTask/" + TaskConfigWriter.toDirectoryName(server()) + "/result.log");
			log.getParentFile().mkdirs();
			Files.write(log.toPath(), (entry("2026-11-30", "weekly_1.ozs", "Succeeded", false)
					+ entry("2026-12-07", "weekly_2.ozs", "Succeeded", true)
					+ entry("2026-12-08", "daily_1.ozs", "Exporting Failed", true)).getBytes(StandardCharsets.UTF_8));
			OutterAPI api = new OutterAPI("127.0.0.1", d.port);

			TaskResult[] all = api.getTaskResultList(server(), "", "", "");
			assertEquals(3, all.length);
			assertEquals("weekly_1.ozs", all[0].taskID);
			assertEquals("/r/weekly_1.ozs.pdf", all[0].exportFileList);
			assertEquals("weekly_2.ozs", all[1].taskID);
			assertEquals("weekly_2.ozs", all[1].taskName);
			assertEquals("Exporting Failed", all[2].isSuccessful);

			TaskResult[] weekly = api.getTaskResultList(server(), "", "", "weekly*");
			assertEquals(2, weekly.length);
			TaskResult[] december = api.getTaskResultList(server(), "2026-12-01", "2026-12-31", "weekly_?.ozs");
			assertEquals(1, december.length);
			assertEquals("weekly_2.ozs", december[0].taskID);
			try {
				api.getTaskResultList(server(), "1st of May", "", "");
				fail("a date that is no date was taken");
			} catch (SchedulerException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Invalid date format"));
			}
		} finally {
			d.stop();
		}
	}

	/** The log file comes whole to the client; log settings sent by the client are kept in the log settings file. */
	@Test(timeout = 60000)
	public void logFileAndLogSettings() throws Exception {
		File home = tmp.newFolder("scheduler");
		SchedulerTestDaemon d = SchedulerTestDaemon.start(home, "");
		try {
			OutterAPI api = new OutterAPI("127.0.0.1", d.port);
			byte[] log = api.getLogFile(server());
			assertTrue(log.length > 0);
			assertArrayEquals(log, java.util.Arrays.copyOf(Files.readAllBytes(new File(home, "logs/scheduler.log").toPath()), log.length));

			SortProperties settings = api.getLogConfiguration(server());
			assertEquals("WARN", settings.getProperty("Priority"));
			settings.setProperty("Priority", "ERROR");
			api.setLogConfiguration(server(), settings);
			assertEquals("ERROR", api.getLogConfiguration(server()).getProperty("Priority"));
			String file = new String(Files.readAllBytes(new File(home, "conf/scheduler_server_log.properties").toPath()), StandardCharsets.UTF_8);
			assertTrue(file, file.contains("Priority=ERROR"));
		} finally {
			d.stop();
		}
	}

	/** Holidays and holiday groups are saved in the holiday file and read back at the next start; names stay unique. */
	@Test(timeout = 60000)
	public void holidaysAreSavedAndReloaded() throws Exception {
		File home = tmp.newFolder("scheduler");
		SchedulerTestDaemon d = SchedulerTestDaemon.start(home, "TaskHoliday=true\n");
		try {
			OutterAPI api = new OutterAPI("127.0.0.1", d.port);
			TaskHolidayInfo newYear = new TaskHolidayInfo("newyear");
			newYear.setBaseDay("yyyy-01-01");
			newYear.setType("solar");
			assertTrue(api.addTaskHoliday(newYear));
			TaskHolidayGroupInfo group = new TaskHolidayGroupInfo("closed");
			group.addReference("newyear");
			assertTrue(api.addTaskHolidayGroup(group));
			try {
				api.addTaskHolidayGroup(new TaskHolidayGroupInfo("newyear"));
				fail("a group named like a holiday was taken");
			} catch (SchedulerException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("must not be same"));
			}
			api.saveTaskHoliday();
		} finally {
			d.stop();
		}

		d = SchedulerTestDaemon.start(home, "TaskHoliday=true\n");
		try {
			OutterAPI api = new OutterAPI("127.0.0.1", d.port);
			TaskHolidayInfo newYear = (TaskHolidayInfo) api.getTaskHolidayInfoList().get("newyear");
			assertEquals("yyyy-01-01", newYear.getBaseDay());
			TaskHolidayGroupInfo group = (TaskHolidayGroupInfo) api.getTaskHolidayGroupInfoList().get("closed");
			assertArrayEquals(new String[] {"newyear"}, group.getReferences());
		} finally {
			d.stop();
		}
	}

	/** A renamed holiday stays in its groups, and no holiday is renamed onto another one. */
	@Test(timeout = 60000)
	public void renamedHolidayStaysInItsGroups() throws Exception {
		SchedulerTestDaemon d = SchedulerTestDaemon.start(tmp.newFolder("scheduler"), "TaskHoliday=true\n");
		try {
			OutterAPI api = new OutterAPI("127.0.0.1", d.port);
			assertTrue(api.addTaskHoliday(holiday("newyear", "yyyy-01-01")));
			assertTrue(api.addTaskHoliday(holiday("christmas", "yyyy-12-25")));
			TaskHolidayGroupInfo group = new TaskHolidayGroupInfo("closed");
			group.addReference("newyear");
			assertTrue(api.addTaskHolidayGroup(group));

			api.modifyTaskHoliday("newyear", holiday("newyearsday", "yyyy-01-01"));
			group = (TaskHolidayGroupInfo) api.getTaskHolidayGroupInfoList().get("closed");
			assertArrayEquals(new String[] {"newyearsday"}, group.getReferences());
			try {
				api.modifyTaskHoliday("christmas", holiday("newyearsday", "yyyy-12-25"));
				fail("a holiday was renamed onto another one");
			} catch (SchedulerException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("already exist"));
			}
		} finally {
			d.stop();
		}
	}

	private static TaskHolidayInfo holiday(String name, String baseDay) throws SchedulerException {
		TaskHolidayInfo h = new TaskHolidayInfo(name);
		h.setBaseDay(baseDay);
		h.setType("solar");
		return h;
	}

	/** A task of report.ozr run on the 15th of each month from 2026. */
	private static SortProperties monthlyTask() {
		SortProperties task = new SortProperties();
		task.setProperty("report_name", "report.ozr");
		task.setProperty("launch_type", "periodically");
		task.setProperty("start_year", "2026");
		task.setProperty("periodically_execution_day_type", "monthly");
		task.setProperty("monthly_days", "15");
		return task;
	}

	/** A scheduled task is stored as a task file and is back, with the same next run and its server's user, after a restart. */
	@Test(timeout = 60000)
	public void scheduledTaskSurvivesRestart() throws Exception {
		File home = tmp.newFolder("scheduler");
		SortProperties task = monthlyTask();
		task.setProperty("category_name", "/sales");
		task.setProperty("once_hour", "8");

		SchedulerTestDaemon d = SchedulerTestDaemon.start(home, "");
		String id;
		String nextRun;
		try {
			OutterAPI api = new OutterAPI("127.0.0.1", d.port);
			try {
				api.setTaskInfo(server(), task, new SortProperties());
				fail("a task without cfg.type was taken");
			} catch (SchedulerException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("'cfg.type' field is not found."));
			}
			task.setProperty("cfg.type", "new");
			id = api.setTaskInfo(server(), task, new SortProperties());
			nextRun = api.getTaskInfoList(server())[0].nextRunTimeStr;
			assertTrue(nextRun, nextRun.matches("\\d{4}-\\d\\d-15 08:00"));
			assertTrue(new File(home, "ScheduledTask/" + TaskConfigWriter.toDirectoryName(server()) + "/" + id).isFile());
		} finally {
			d.stop();
		}

		d = SchedulerTestDaemon.start(home, "");
		try {
			ScheduledTask[] list = new OutterAPI("127.0.0.1", d.port).getTaskInfoList(server());
			assertEquals(1, list.length);
			assertEquals(id, list[0].taskID);
			assertEquals(nextRun, list[0].nextRunTimeStr);
			// the reloaded task logs in to its report server as the user who scheduled it
			TaskInfo loaded = (TaskInfo) ((Vector) TaskInfoManager.getTaskVectors().elementAt(0)).elementAt(1);
			assertEquals("admin", loaded.getUserName());
		} finally {
			d.stop();
		}
	}

	/** A task moved to the group it is in keeps its task file; a task copied to another group stays in its own. */
	@Test(timeout = 60000)
	public void movedOrCopiedTaskKeepsItsGroup() throws Exception {
		File home = tmp.newFolder("scheduler");
		SortProperties task = monthlyTask();
		task.setProperty("cfg.type", "new");
		task.setProperty("category_name", "/sales");
		SchedulerTestDaemon d = SchedulerTestDaemon.start(home, "");
		try {
			String id = new OutterAPI("127.0.0.1", d.port).setTaskInfo(server(), task, new SortProperties());
			TaskInfoManager manager = TaskInfoManager.getInstance();
			manager.moveTasks(server(), "/", new String[] {id});
			assertTrue(new File(home, "ScheduledTask/" + TaskConfigWriter.toDirectoryName(server()) + "/" + id).isFile());

			manager.createGroup(server(), "/", "archive");
			manager.copyTasks(server(), "/archive", new String[] {id});
			ScheduledTask[] root = manager.listTasks(server(), "/");
			assertEquals(1, root.length);
			assertEquals(id, root[0].taskID);
			assertEquals(1, manager.listTasks(server(), "/archive").length);
		} finally {
			d.stop();
		}
	}

	/** The task file of a task in a named group is sent from that group's directory, also for a task loaded from the shell. */
	@Test(timeout = 60000)
	public void taskFileOfGroupedTaskIsSent() throws Exception {
		File home = tmp.newFolder("scheduler");
		SortProperties task = monthlyTask();
		task.setProperty("cfg.type", "new");
		task.setProperty("task_group", "/archive");
		SchedulerTestDaemon d = SchedulerTestDaemon.start(home, "");
		try {
			OutterAPI api = new OutterAPI("127.0.0.1", d.port);
			String id = api.setTaskInfo(server(), task, new SortProperties());
			File group = new File(home, "ScheduledTask/" + TaskConfigWriter.toDirectoryName(server()) + "/archive");
			assertArrayEquals(TaskConfigWriter.readFile(new File(group, id).getPath()), api.getTaskInfoFile(server(), id));

			task.setProperty("cfg.shell", "true");
			task.setProperty("cfg.task_id", "loaded.ozs");
			api.setTaskInfo(server(), task, new SortProperties());
			assertTrue(new File(group, "loaded.ozs").isFile());
		} finally {
			d.stop();
		}
	}
}
