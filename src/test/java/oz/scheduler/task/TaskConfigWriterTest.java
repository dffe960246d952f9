package oz.scheduler.task;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import oz.scheduler.ServerInfo;
import oz.util.SortProperties;

/** Tasks as the scheduler builds them from their properties. */
public class TaskConfigWriterTest {

	/**
	 * A task run once at a given time keeps that time when the checker reschedules it, as it does
	 * after the clock was set back.
	 */
	@Test
	public void onceTaskKeepsItsTimeWhenRescheduled() throws Exception {
		SortProperties p = new SortProperties();
		p.setProperty("launch_type", "once");
		// The year lies far ahead, so the time is still in the future whenever the test runs.
		p.setProperty("execution_year", "2099");
		p.setProperty("execution_month", "3");
		p.setProperty("execution_day", "1");
		p.setProperty("execution_hour", "10");
		p.setProperty("execution_min", "30");
		ServerInfo server = new ServerInfo();
		server.setIsDaemon(true);
		server.setIP("127.0.0.1");
		TaskInfo task = TaskConfigWriter.getInstance().loadFromProperties(server, p, new SortProperties());
		TaskInfo.isScheduledInFuture();
		task.resetNextRun();
		assertEquals("2099-03-01 10:30", task.getNextRunFormatted());
		assertEquals(0, task.getRunState());
	}

	/** A program that writes much to standard error still runs to its end. */
	@Test(timeout = 30000)
	public void externalProgramWritingMuchToStandardErrorFinishes() throws Exception {
		// This needs /bin/sh and head on the host.
		File script = File.createTempFile("noisy", ".sh");
		script.deleteOnExit();
		// 200000 bytes go to standard error, more than a usual pipe buffer holds. If that stream
		// were left unread, the program would block and the 30 s timeout would fail the test.
		Files.write(script.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero >&2\n".getBytes());
		script.setExecutable(true);
		ExternalProgramTask task = new ExternalProgramTask();
		task.setExternalProgram("scheduler.externalprogram", script.getAbsolutePath());
		task.execute("");
	}

	/** A date token with a day offset ends at its own marker, not at a later token's. */
	@Test
	public void offsetDateTokenEndsAtItsOwnMarker() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A +0 offset gives today. The later token, which has no offset, must stay as it is.
		assertEquals("a " + today + " b $OZ.#D/yyyyMMdd/#D$",
				new TaskInfo().expandDateTokens("a $OZ.#D/yyyyMMdd/#D+0$ b $OZ.#D/yyyyMMdd/#D$"));
	}
}
