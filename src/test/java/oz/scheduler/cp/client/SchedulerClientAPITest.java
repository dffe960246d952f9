package oz.scheduler.cp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.scheduler.FileInfo;
import oz.scheduler.ScheduledTask;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.main.SchedulerTestDaemon;
import oz.server.TestServer;
import oz.util.SortProperties;

/**
 * The client APIs OutterAPI, PublishAPI and ExternalAPI against the
 * scheduler daemon, whose tasks run against a report server.
 */
public class SchedulerClientAPITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The 180 s limit covers the 20 s wait for the daemon's port and the 60 s wait for the task
	 * result, with room to spare.
	 */
	@Test(timeout = 180000)
	public void createListRunAndFetchResults() throws Exception {
		try (TestServer server = SchedulerTestDaemon.reportServer(tmp.newFolder("oz"))) {
			// The daemon starts inside the report server's try, so its finally stops it before the
			// report server is closed.
			SchedulerTestDaemon d = SchedulerTestDaemon.start(tmp.newFolder("scheduler"), "");
			try {
				ServerInfo si = SchedulerTestDaemon.serverInfo(server.port);
				OutterAPI api = new OutterAPI("127.0.0.1", d.port);

				// a daily task: kept, listed and read back
				SortProperties daily = task("daily", "periodically");
				daily.setProperty("start_year", "2026");
				daily.setProperty("once_hour", "7");
				String dailyId = api.setTaskInfo(si, daily, new SortProperties());
				ScheduledTask[] list = api.getTaskInfoList(si);
				assertEquals(1, list.length);
				assertEquals(dailyId, list[0].taskID);
				assertEquals("report.ozr", list[0].reportName);
				assertEquals("Periodically", list[0].schedulingTypeStr);
				// Only the time is checked: the date of the next run depends on the day the test
				// runs.
				assertTrue(list[0].nextRunTimeStr, list[0].nextRunTimeStr.endsWith(" 07:00"));
				SortProperties[] stored = api.getTaskInfo(si, dailyId);
				// The stored task keeps the relative export name exactly as it was sent.
				assertEquals("daily/daily.pdf", stored[0].getProperty("expArg.pdf.filename"));

				// a task run at once: its result and its published file
				String nowId = api.setTaskInfo(si, task("now", "immediately"), new SortProperties());
				TaskResult result = null;
				// read through the facade oz.framework.api.Scheduler, which hands on to OutterAPI
				oz.framework.api.Scheduler facade = new oz.framework.api.Scheduler("127.0.0.1", d.port);
				// This polls every 200 ms for at most 60 s. If no result comes, result stays null,
				// and the next line fails with a NullPointerException rather than an assertion
				// message.
				for (long end = System.currentTimeMillis() + 60000; result == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
					TaskResult[] results = facade.getTaskResult(si, nowId, "", "");
					result = results.length > 0 ? results[0] : null;
				}
				assertEquals(nowId, result.taskID);
				assertEquals(result.errorMsg, "Succeeded", result.isSuccessful);
				assertEquals("report.ozr", result.formFileName);

				PublishAPI publish = new PublishAPI("127.0.0.1", d.port);
				FileInfo[] files = publish.getFileList(si, "/now");
				assertEquals(1, files.length);
				assertEquals("now.pdf", files[0].name);
				byte[] pdf = publish.getFile(si, "/now/now.pdf");
				// The size in the listing must equal the number of bytes fetched.
				assertEquals(files[0].size, pdf.length);
				// ISO-8859-1 maps each byte to one char, so the header check works on binary PDF
				// content.
				assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
				publish.removeFiles(si, "/now", new String[] {"now.pdf"});
				assertEquals(0, publish.getFileList(si, "/now").length);

				// external programs: put, list, get, remove
				ExternalAPI external = new ExternalAPI("127.0.0.1", d.port);
				external.createProgramDirectory(si, "/tools");
				byte[] script = "#!/bin/sh\necho done\n".getBytes(StandardCharsets.UTF_8);
				external.putProgramFile(si, "/tools/run.sh", script);
				FileInfo[] programs = external.getProgramFileList(si, "/tools");
				assertEquals(1, programs.length);
				assertEquals("run.sh", programs[0].name);
				assertArrayEquals(script, external.getProgramFile(si, "/tools/run.sh"));
				external.removeProgramFiles(si, "/tools", new String[] {"run.sh"});
				assertEquals(0, external.getProgramFileList(si, "/tools").length);
			} finally {
				d.stop();
			}
		}
	}

	/**
	 * The export name is relative, as name/name.pdf, so the published file is listed under "/" +
	 * name.
	 */
	private static SortProperties task(String name, String launchType) {
		SortProperties p = new SortProperties();
		p.setProperty("cfg.type", "new");
		p.setProperty("report_name", "report.ozr");
		p.setProperty("category_name", "/sales");
		p.setProperty("task_name", name);
		p.setProperty("launch_type", launchType);
		p.setProperty("file_export_list", "pdf");
		p.setProperty("expArg.pdf.filename", name + "/" + name + ".pdf");
		return p;
	}
}
