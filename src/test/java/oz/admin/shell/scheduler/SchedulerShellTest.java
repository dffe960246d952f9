package oz.admin.shell.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.SchedulerTestDaemon;
import oz.server.TestServer;

/**
 * The scheduler shell commands, each run as users run them (SchedulerShell -command in a
 * JVM of its own, answers on standard input) against the scheduler daemon started here.
 */
public class SchedulerShellTest {
	/**
	 * Holds the daemon's folder and the task file, and is the working directory of every shell
	 * process.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SchedulerTestDaemon daemon;

	@Before
	public void startDaemon() throws Exception {
		// Each test gets a fresh daemon, so a task loaded in one test never shows in another
		// test's list.
		daemon = SchedulerTestDaemon.start(tmp.newFolder("scheduler"), "");
	}

	@After
	public void stopDaemon() throws Exception {
		daemon.stop();
	}

	/**
	 * Each call starts a new JVM with its own time limit of 60000 ms. The input is fed to its
	 * standard input, one answer per line.
	 */
	private String shell(String input, String command) throws Exception {
		return TestServer.runWithInput(tmp.getRoot(), 60000, input, SchedulerShell.class.getName(), "-" + command,
				"-sip=127.0.0.1", "-sport=" + daemon.port, "-ip=127.0.0.1", "-port=8003", "-id=admin", "-pwd=admin");
	}

	/** A task file loaded with loadremote is listed, paused from the list, and removed. */
	@Test(timeout = 180000)
	public void loadListPauseRemove() throws Exception {
		File ozs = tmp.newFile("weekly.ozs");
		Files.write(ozs.toPath(), ("# weekly sales\nreport_name=report.ozr\ncategory_name=/sales\nlaunch_type=periodically\n"
				+ "start_year=2026\nperiodically_execution_day_type=weekly\nweekly_monday_check=check\n"
				+ "once_hour=6\nonce_min=30\nfile_export_list=pdf\nexpArg.pdf.filename=weekly.pdf\n").getBytes(StandardCharsets.UTF_8));

		String out = shell(ozs.getAbsolutePath() + "\n", "loadremote");
		assertTrue(out, out.contains("Successfully newly loaded"));

		// P then 1 pauses the first listed task, and /q leaves the list, all in one process.
		out = shell("P\n1\n/q\n", "list");
		assertTrue(out, out.contains("(1) weekly.ozs  report.ozr"));
		// One run's output shows the same entry twice: with (W) before the pause and with (P)
		// after it.
		assertTrue(out, out.contains("(W) Periodically"));
		assertTrue(out, out.contains("[Task ID : weekly.ozs] Scheduled task is successfully paused."));
		assertTrue(out, out.contains("(P) Periodically"));

		// The task is named here without its .ozs extension.
		out = shell("weekly\n", "remove");
		assertTrue(out, out.contains("Successfully remove a scheduled task."));
		assertTrue(shell("/q\n", "list").contains("There is no scheduled task."));
	}

	/** published downloads a published file; editconfig changes the sender address; version, and an unknown command. */
	@Test(timeout = 180000)
	public void filesConfigAndVersion() throws Exception {
		File published = new File(daemon.home, "Repository/sales/a.pdf");
		published.getParentFile().mkdirs();
		Files.write(published.toPath(), "%PDF-1.4 test".getBytes(StandardCharsets.ISO_8859_1));
		File local = tmp.newFolder("download");
		// The answers walk the menus to the file and give the local folder to download into. The
		// file keeps its name there.
		String out = shell("C\n1\nG\n1\n" + local.getAbsolutePath() + "\n/q\n", "published");
		assertTrue(out, out.contains("[File : /sales/a.pdf] Successfully download a published file."));
		assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(new File(local, "a.pdf").toPath()), StandardCharsets.ISO_8859_1));

		// Eight blank answers pass the prompts before the sender address, and y confirms the save.
		out = shell("\n\n\n\n\n\n\n\nops@example.com\ny\n", "editconfig");
		assertTrue(out, out.contains("Successfully set Scheduler Server Configuration."));
		// The change is checked through PropertiesManager in this JVM, not through the shell's
		// output.
		assertEquals("ops@example.com", PropertiesManager.getMailInfo()[2]);

		out = shell("", "version");
		assertTrue(out, out.contains("Main Version"));

		// This is launched directly, not through shell(), so the exit status can be read. An
		// unknown command must exit with 1 and print the usage.
		try (TestServer usage = TestServer.launch(tmp.getRoot(), -1, SchedulerShell.class.getName(), "-nosuch")) {
			assertTrue(usage.awaitExit(60000));
			assertEquals(1, usage.process.exitValue());
			assertTrue(usage.output(), usage.output().contains("Commands: stop restart list"));
		}
	}
}
