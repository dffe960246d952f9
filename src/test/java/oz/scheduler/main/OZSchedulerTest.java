package oz.scheduler.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.scheduler.DirectExportResult;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cleanup.RepositoryFileCleaner;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.export.SVGExportTask;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.result.TaskQueue;
import oz.server.TestServer;
import oz.util.SortProperties;

/**
 * The scheduler daemon oz.scheduler.main.OZScheduler. Its run begins behind the licence
 * check (SchedulerTestDaemon); started as users start it, without a licence, it refuses.
 */
public class OZSchedulerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A task sent over TCP runs at once through the report engine stand-in against the report
	 * server: its PDF is published in the repository, mailed as an attachment, and its result is
	 * logged.
	 */
	@Test(timeout = 180000)
	public void runsTaskPublishesAndMails() throws Exception {
		try (TestServer server = SchedulerTestDaemon.reportServer(tmp.newFolder("oz"));
				TinySmtpServer smtp = new TinySmtpServer()) {
			File home = tmp.newFolder("scheduler");
			SchedulerTestDaemon d = SchedulerTestDaemon.start(home, "SMTPServerPort=" + smtp.port() + "\n");
			try {
				ServerInfo si = SchedulerTestDaemon.serverInfo(server.port);
				SortProperties task = new SortProperties();
				task.setProperty("cfg.type", "new");
				task.setProperty("report_name", "report.ozr");
				task.setProperty("category_name", "/sales");
				task.setProperty("launch_type", "immediately");
				task.setProperty("file_export_list", "pdf");
				task.setProperty("expArg.pdf.filename", "monthly/sales.pdf");
				task.setProperty("mail_check", "check");
				task.setProperty("mail_recipient_to", "boss@example.com");
				task.setProperty("mail_subject", "Monthly sales");
				task.setProperty("mail_text_message", "The report is attached.");
				task.setProperty("mail_attach_list", "pdf");
				OutterAPI api = new OutterAPI("127.0.0.1", d.port);
				String id = api.setTaskInfo(si, task, new SortProperties());
				assertTrue(id, id.endsWith(".ozs"));

				TaskResult result = awaitResult(api, si, id);
				assertEquals(result.errorMsg, "Succeeded", result.isSuccessful);
				File pdf = new File(home, "Repository/monthly/sales.pdf");
				assertEquals(pdf.getCanonicalPath(), new File(result.exportFileList).getCanonicalPath());
				String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
				assertTrue(text.startsWith("%PDF-"));
				assertTrue(text, text.contains("Report engine stand-in: /sales/report.ozr"));
				assertTrue(text, text.contains("connection.port=" + server.port));

				assertEquals(1, smtp.messages.size());
				String mail = smtp.messages.get(0);
				assertTrue(mail, mail.contains("To: boss@example.com"));
				assertTrue(mail, mail.contains("Monthly sales"));
				assertTrue(mail, mail.contains("The report is attached."));
				assertTrue(mail, mail.contains("filename=sales.pdf"));

				// a task whose report the server lacks fails: its result tells so, and with
				// mail_notify_error_check the recipients get the error mail, without attachment
				task.setProperty("report_name", "missing.ozr");
				task.setProperty("mail_notify_error_check", "check");
				String failing = api.setTaskInfo(si, task, new SortProperties());
				TaskResult failed = awaitResult(api, si, failing);
				assertEquals("Exporting Failed", failed.isSuccessful);
				assertTrue(failed.errorMsg, failed.errorMsg.contains("CP Fail to create export files."));
				assertEquals("", failed.exportFileList);
				for (long end = System.currentTimeMillis() + 10000; smtp.messages.size() < 2 && System.currentTimeMillis() < end;) {
					Thread.sleep(100);
				}
				assertEquals(2, smtp.messages.size());
				mail = smtp.messages.get(1);
				assertTrue(mail, mail.contains("To: boss@example.com"));
				assertTrue(mail, mail.contains("[Task : " + failing + "] While scheduled task is being"));
				assertFalse(mail, mail.contains("filename="));

				// a task of the viewer-tag kind, its export settings apart, mails its PDF too
				task.setProperty("task_type", "viewerTag");
				task.setProperty("report_name", "report.ozr");
				SortProperties export = new SortProperties();
				export.setProperty("export.format", "pdf");
				export.setProperty("pdf.filename", "tagged/tagged.pdf");
				TaskResult tagged = awaitResult(api, si, api.setTaskInfo(si, task, export));
				assertEquals(tagged.errorMsg, "Succeeded", tagged.isSuccessful);
				assertEquals(3, smtp.messages.size());
				assertTrue(smtp.messages.get(2), smtp.messages.get(2).contains("filename=tagged.pdf"));

				// a direct export publishes its PDF, and passes over the entry of the viewer's own export dialog
				export.setProperty("pdf.filename", "direct/direct.pdf");
				export.setProperty("Export.filename", "dialog");
				DirectExportResult direct = api.directExport(si, task, export);
				assertTrue(direct.errorMessage, direct.isSuccessful);
				assertTrue(direct.exportFileList, direct.exportFileList.endsWith("direct.pdf"));
			} finally {
				d.stop();
			}
		}
	}

	static TaskResult awaitResult(OutterAPI api, ServerInfo si, String id) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			TaskResult[] results = api.getTaskResultList(si, "", "", id);
			if (results.length > 0) {
				return results[0];
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no result for " + id);
	}

	/** -k with the port sends the stop request, and the daemon ends its process. */
	@Test(timeout = 120000)
	public void killStopsTheDaemon() throws Exception {
		File home = tmp.newFolder("scheduler");
		try (TestServer daemon = TestServer.launch(home, -1, SchedulerTestDaemon.class.getName(), home.getAbsolutePath())) {
			assertTrue(daemon.output(), daemon.awaitOutput("SCHEDULER PORT ", 60000));
			String out = daemon.output();
			int port = Integer.parseInt(out.substring(out.indexOf("SCHEDULER PORT ") + 15).split("\\s")[0]);

			OZScheduler.main(new String[] {"-k", String.valueOf(port)});
			assertTrue(daemon.output(), daemon.awaitExit(60000));
			// OZScheduler.stop ends the process with status 1 once its threads have ended
			assertEquals(daemon.output(), 1, daemon.process.exitValue());
			assertFalse(isOpen(port));
		}
	}

	/** Started as users start it, with no licence file, the scheduler refuses and opens no port. */
	@Test(timeout = 120000)
	public void refusesToStartWithoutLicence() throws Exception {
		File home = tmp.newFolder("scheduler");
		int port = SchedulerTestDaemon.configure(home, "");
		// java -Dpath.oz.scheduler.home=<home> oz.scheduler.main.OZScheduler
		try (TestServer jvm = TestServer.launch(home, -1, "-Dpath.oz.scheduler.home=" + home.getAbsolutePath(),
				OZScheduler.class.getName())) {
			assertTrue(jvm.output(), jvm.awaitExit(60000));
			assertEquals(0, jvm.process.exitValue());
			assertTrue(jvm.output(), jvm.output().contains("Can't find license file"));
			assertFalse(jvm.output(), jvm.output().contains("Scheduler TCP Daemon is ready up"));
			assertFalse(isOpen(port));
		}
	}

	/** The viewer type rules: ActiveX needs Windows, and the applet viewer runs on this JRE. */
	@Test
	public void viewerTypeRules() throws Exception {
		SchedulerTestDaemon.configure(tmp.newFolder("activex"), "ViewerType=ActiveX\n");
		try {
			OZScheduler.checkViewerType();
			fail("ActiveX accepted on " + System.getProperty("os.name"));
		} catch (SchedulerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ActiveX Viewer is available in Windows"));
		}
		SchedulerTestDaemon.configure(tmp.newFolder("applet"), "");
		OZScheduler.checkViewerType();
	}

	/** A scheduler print whose viewer program cannot be started, or whose report engine fails, ends unsuccessful. */
	@Test
	public void schedulerPrintFailsWhenViewerCannotStart() throws Exception {
		SchedulerTestDaemon.configure(tmp.newFolder("scheduler"), "ViewerType=ActiveX\n"); // no viewer program in its folder
		new PeriodicCheckThread(new Vector(), new TaskQueue(), 1); // the viewer permits
		SVGExportTask print = new SVGExportTask(new SortProperties(), new SortProperties(), "doc1", 6);
		print.run();
		assertEquals("false", print.isSuccessfulString());
		assertTrue(print.getErrorMsg(), print.getErrorMsg().contains("Viewer execution error"));

		// the same where the report engine, run in the scheduler, fails: its PDF cannot be written
		SchedulerTestDaemon.configure(tmp.newFolder("applet"), "");
		SortProperties under = new SortProperties();
		under.setProperty("pdf.path", tmp.newFile("plain") + "/pdf");
		print = new SVGExportTask(new SortProperties(), under, "doc2", 6);
		print.run();
		assertEquals("false", print.isSuccessfulString());
	}

	/** Repository cleanup passes over a plain file lying in the repository root and deletes the expired files in its folders. */
	@Test
	public void repositoryCleanupPassesPlainFileInRoot() throws Exception {
		SchedulerTestDaemon.configure(tmp.newFolder("scheduler"), "");
		File root = new File(PropertiesManager.getRepositoryRootDir());
		File old = new File(root, "sales/old.pdf");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[1]);
		old.setLastModified(System.currentTimeMillis() - 3600000);
		Files.write(new File(root, "readme.txt").toPath(), new byte[1]);
		new RepositoryFileCleaner(30).run();
		assertFalse(old.exists());
	}

	static boolean isOpen(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
