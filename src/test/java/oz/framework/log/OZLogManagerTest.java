package oz.framework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralreto.log4oz.BuiltinLogEngine;
import com.ralreto.log4oz.OZLog;

import oz.server.PathProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The server's log set-up: ozserver.properties names the home, conf/log.properties there is read
 * by OZLogManager (as OZServer starts it) and its writers receive what the loggers write.
 */
public class OZLogManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OZLogManager manager;

	private File home;

	/** Starts the log manager the way OZServer does, over a home whose log.properties is given. */
	private void start(String logProperties) throws Exception {
		home = tmp.newFolder("home");
		File conf = new File(home, "conf");
		assertTrue(conf.mkdirs());
		Files.write(new File(conf, "ozserver.properties").toPath(),
				("path.oz.server.home=" + home.getPath().replace('\\', '/') + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf, "log.properties").toPath(), logProperties.getBytes(StandardCharsets.UTF_8));
		System.setProperty(PathProperties.KEY_CONFIG_FILE, new File(conf, "ozserver.properties").getPath());
		try {
			PathProperties pp = new PathProperties(null, null);
			manager = new OZLogManager(pp.getLogConfigureFileName());
		} finally {
			System.clearProperty(PathProperties.KEY_CONFIG_FILE);
		}
	}

	@After
	public void stop() {
		if (manager != null)
			manager.release();
		BuiltinLogEngine.getInstance().reset();
		BuiltinLogEngine.getInstance().removeAllAppenders();
		OZLogManager.setBuiltinLoggin(false);
		Category root = Category.getInstance(OZSERVERFRAMEWORKVER.getLogVer());
		for (Enumeration e = root.getAllAppenders(); e.hasMoreElements();)
			((Appender) e.nextElement()).close();
		root.removeAllAppenders();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void rollingFileRollsOverAtItsSize() throws Exception {
		start("USE_BUILTIN_LOGGING_ENGINE=true\nPriority=INFO\nBUILTIN_LOGGING_CONSOLE=false\n"
				+ "BUILTIN_LOGGING_FILE=true\nBUILTIN_LOGGING_FILE.LOCATION=%OZ_HOME%/logs/server_oz.log\n"
				+ "BUILTIN_LOGGING_FILE.TYPE=RollingFile\nBUILTIN_LOGGING_FILE.APPEND=true\n"
				+ "BUILTIN_LOGGING_FILE.MaxFileSize=1KB\nBUILTIN_LOGGING_FILE.MaxBackupIndex=2\n"
				+ "BUILTIN_LOGGING_FILE.ImmediateFlush=true\nMail.active=false\n");
		File log = new File(home, "logs/server_oz.log");
		assertEquals(log.getPath().replace('\\', '/'), manager.getFileAppenderFileName());

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".test");
		logger.debug("below the priority");
		for (int i = 0; i < 60; i++)
			logger.info("message number " + i);

		File first = new File(home, "logs/server_oz.log.1");
		assertTrue(first.isFile());
		assertTrue(new File(home, "logs/server_oz.log.2").isFile());
		assertFalse(new File(home, "logs/server_oz.log.3").exists());
		assertTrue(first.length() >= 1024 && first.length() < 1024 + 100);
		assertTrue(read(log).contains("INFO  test - message number 59"));
		assertTrue(read(first).contains("message number"));
		assertFalse(read(first).contains("below the priority"));
	}

	/** A daily file left from an earlier day is renamed with that day on the first write; the console gets every line. */
	@Test
	public void dailyFileRollsOverAndConsoleWrites() throws Exception {
		File log = new File(tmp.newFolder("logs"), "server_oz.log");
		Files.write(log.toPath(), "old day\n".getBytes(StandardCharsets.UTF_8));
		long yesterday = System.currentTimeMillis() - 36L * 3600 * 1000;
		assertTrue(log.setLastModified(yesterday));

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			start("USE_BUILTIN_LOGGING_ENGINE=true\nPriority=INFO\nBUILTIN_LOGGING_CONSOLE=true\n"
					+ "BUILTIN_LOGGING_FILE=true\nBUILTIN_LOGGING_FILE.LOCATION=" + log.getPath().replace('\\', '/')
					+ "\nBUILTIN_LOGGING_FILE.TYPE=DailyRollingFile\nBUILTIN_LOGGING_FILE.DatePattern=yyyy-MM-dd\n"
					+ "BUILTIN_LOGGING_FILE.APPEND=true\nBUILTIN_LOGGING_FILE.ImmediateFlush=true\nMail.active=false\n");
			OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".test");
			logger.info("first line");
			logger.info("second line");
		} finally {
			System.setOut(out);
		}
		File rolled = new File(log.getPath() + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date(yesterday)));
		assertTrue(rolled.isFile());
		assertTrue(read(rolled).startsWith("old day\n"));
		assertTrue(read(log).contains("second line"));
		assertFalse(read(log).contains("old day"));
		String printed = console.toString();
		assertTrue(printed, printed.contains("first line") && printed.contains("second line"));
	}

	/** A daily file whose folder is gone when it rolls is written again once the folder is back. */
	@Test
	public void dailyFileIsWrittenAgainAfterAFailedReopen() throws Exception {
		File dir = tmp.newFolder("gone");
		File log = new File(dir, "server_oz.log");
		Files.write(log.toPath(), "old day\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(log.setLastModified(System.currentTimeMillis() - 36L * 3600 * 1000));
		// ERROR keeps the start's own lines out of the file, so the first line below is the one that rolls
		start("USE_BUILTIN_LOGGING_ENGINE=true\nPriority=ERROR\nBUILTIN_LOGGING_CONSOLE=false\n"
				+ "BUILTIN_LOGGING_FILE=true\nBUILTIN_LOGGING_FILE.LOCATION=" + log.getPath().replace('\\', '/')
				+ "\nBUILTIN_LOGGING_FILE.TYPE=DailyRollingFile\nBUILTIN_LOGGING_FILE.DatePattern=yyyy-MM-dd\n"
				+ "BUILTIN_LOGGING_FILE.APPEND=true\nBUILTIN_LOGGING_FILE.ImmediateFlush=true\nMail.active=false\n");
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".test");
		// an open file and its folder can be removed only where the system allows it
		Assume.assumeTrue(log.delete() && dir.delete());
		logger.error("first line"); // rolls, and the file cannot be opened again
		assertTrue(dir.mkdir());
		logger.error("second line");
		assertTrue(log.isFile() && read(log).contains("second line"));
	}

	/** Two thread logs stamped in the same second both end up in the one file of that second. */
	@Test
	public void threadLogsOfOneSecondAreBothKept() throws Exception {
		start("USE_BUILTIN_LOGGING_ENGINE=true\nPriority=INFO\nBUILTIN_LOGGING_CONSOLE=false\nMail.active=false\n");
		new File(home, "logs").mkdirs(); // writeOut needs the folder
		OZThreadLog a, b;
		do {
			a = new OZThreadLog("first.ozr", new oz.dm.Parameter[0]);
			b = new OZThreadLog("second.ozr", new oz.dm.Parameter[0]);
		} while (!a.fileStamp.equals(b.fileStamp));
		a.writeOut();
		b.writeOut();
		String text = read(new File(home, "logs/ozlog-" + a.fileStamp + ".log"));
		assertTrue(text, text.contains("report: first.ozr") && text.contains("report: second.ozr"));
	}

	/** With the log4j engine, a plain File appender that has an Append key gets the lines. */
	@Test
	public void log4jEngineWritesPlainFile() throws Exception {
		start("USE_BUILTIN_LOGGING_ENGINE=false\nPriority=INFO\nF.Type=File\nF.File=%OZ_HOME%/logs/f.log\nF.Append=true\n"
				+ "Mail.active=false\n");
		OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".test").info("plain line");
		assertTrue(read(new File(home, "logs/f.log")).contains("plain line"));
	}

	/** With the log4j engine, log.properties' Syslog, Stdout (async) and RollingFile appenders each get the lines. */
	@Test
	public void log4jEngineWritesSyslogConsoleAndRollingFile() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			syslog.setSoTimeout(5000);
			System.setOut(new PrintStream(console, true));
			try {
				start("USE_BUILTIN_LOGGING_ENGINE=false\nPriority=INFO\nSYSLOG.Type=Syslog\n"
						+ "SYSLOG.SyslogHost=127.0.0.1:" + syslog.getLocalPort() + "\nSYSLOG.Facility=LOCAL1\n"
						+ "SYSLOG.Layout=%p %c - %m\nSYSLOG.Threshold=WARN\n"
						+ "CONSOLE.Type=Stdout\nCONSOLE.Layout=%p %c - %m%n\n"
						+ "R.Type=RollingFile\nR.File=%OZ_HOME%/logs/r.log\nR.MaxFileSize=1KB\nR.MaxBackupIndex=1\n"
						+ "Mail.active=false\n");
				OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".test");
				logger.info("not sent");
				logger.error("disk full");
				for (int i = 0; i < 30; i++)
					logger.info("message number " + i);
				DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
				syslog.receive(p);
				// LOCAL1 (17) * 8 + ERROR (3)
				assertEquals("<139>ERROR " + OZSERVERFRAMEWORKVER.getLogVer() + ".test - disk full",
						new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				long end = System.currentTimeMillis() + 5000;
				while (!console.toString().contains("message number 29") && System.currentTimeMillis() < end)
					Thread.sleep(20);
			} finally {
				System.setOut(out);
			}
		}
		assertTrue(console.toString(), console.toString().contains("ERROR " + OZSERVERFRAMEWORKVER.getLogVer() + ".test - disk full"));
		assertTrue(console.toString().contains("INFO " + OZSERVERFRAMEWORKVER.getLogVer() + ".test - message number 29"));
		assertTrue(new File(home, "logs/r.log.1").isFile());
		assertFalse(new File(home, "logs/r.log.2").exists());
		assertTrue(read(new File(home, "logs/r.log")).contains("message number 29"));
	}
}
