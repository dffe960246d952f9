package oz.scheduler.main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import oz.framework.cp.io.Environment;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.OZHandlerManage;
import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.result.TaskDispatcher;
import oz.scheduler.result.TaskQueue;
import oz.server.TestServer;

/**
 * Test helper: the scheduler daemon with its home in a given folder, started behind the licence
 * check. It loads the configuration as PropertiesManager.initialize does up to that check, then
 * starts what OZScheduler.runScheduler starts after it: the TCP daemon, the periodic checker and
 * the task dispatcher.
 */
public class SchedulerTestDaemon {

	public final File home;
	public final int port;
	private SchedulerTCPDaemon daemon;
	private PeriodicCheckThread checker;
	private TaskDispatcher dispatcher;
	/**
	 * This is captured at construction, because start sets 256, so that stop can put the earlier
	 * value back.
	 */
	private final int viewerType = Environment.s_viewer_type;

	private SchedulerTestDaemon(File home, int port) {
		this.home = home;
		this.port = port;
	}

	/**
	 * Writes a plain configuration into home/conf, with the given extra server settings, and loads
	 * it as PropertiesManager.initialize does up to the licence check.
	 * @return the scheduler port
	 */
	public static int configure(File home, String extraServerSettings) throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket closes again before the daemon binds
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File conf = new File(home, "conf");
		conf.mkdirs();
		write(new File(conf, "ozscheduler.properties"), "SchedulerPort=" + port
				+ "\npath.scheduler.license=%SCH_HOME%/license/ozlicense.xml\n");
		write(new File(conf, "scheduler_server.properties"),
				"SchedulerPort=" + port + "\nViewerType=Applet\nViewerConcurrentCount=2\n"
				+ "SchedulingInfoFilePath=%SCH_HOME%/ScheduledTask\nTempRepositoryFilePath=%SCH_HOME%/TempRepository\n"
				+ "RepositoryFileRootPath=%SCH_HOME%/Repository\nExternalProgramFilePath=%SCH_HOME%/External\n"
				+ "SMTPServer=127.0.0.1\nSMTPServerPort=25\nMailFrom=scheduler@localhost\n" + extraServerSettings);
		write(new File(conf, "scheduler_server_log.properties"),
				"Priority=WARN\nCONSOLE.Type=Stdout\nROLLING_FILE.Type=RollingFile\nROLLING_FILE.File=%SCH_HOME%/logs/scheduler.log\n"
				+ "ResultLog.MaxFileSize=500KB\nResultLog.MaxBackupIndex=3\n");

		// Every home field gets the same canonical path, so paths built from them agree.
		String h = home.getCanonicalPath();
		set("schedulerHome", h);
		set("ozSchedulerHomePath", h);
		set("propertiesFilePath", h + "/conf/ozscheduler.properties");
		set("logConfigFilePath", h + "/conf/scheduler_server_log.properties");
		set("schedulerServerFilePath", h + "/conf/scheduler_server.properties");
		set("taskHolidayFilePath", h + "/conf/TaskHoliday.xml");
		set("schedulerFilePath", "%SCH_HOME%/conf/scheduler_server.properties");
		set("schedulerLogFilePath", "%SCH_HOME%/conf/scheduler_server_log.properties");
		set("licenseFilePath", "%SCH_HOME%/license/ozlicense.xml");
		set("schedulerPort", Integer.valueOf(Integer.MIN_VALUE));
		// These are private static methods, so they are reached by reflection and invoked with a
		// null target.
		Method load = PropertiesManager.class.getDeclaredMethod("loadConfiguration");
		load.setAccessible(true);
		load.invoke(null);
		set("html5SVGViewerFilePath", h + "/conf/html5svgviewer.properties");
		// This must run after html5SVGViewerFilePath is set on the line above.
		Method svg = PropertiesManager.class.getDeclaredMethod("initSVGViewer");
		svg.setAccessible(true);
		svg.invoke(null);
		return port;
	}

	/**
	 * Configures the scheduler with its home in the given folder and starts what
	 * OZScheduler.runScheduler starts after the licence check.
	 */
	public static SchedulerTestDaemon start(File home, String extraServerSettings) throws Exception {
		int port = configure(home, extraServerSettings);
		OZScheduler.checkViewerType();
		SchedulerTestDaemon d = new SchedulerTestDaemon(home, port);
		// as OZScheduler.main does; stop() gives the other clients of this JVM their type back
		Environment.s_viewer_type = 256;
		ClientManager.getInstance();
		// The task vectors are static and outlive earlier starts in this JVM, so they are emptied
		// before tasks are loaded from disk.
		TaskInfoManager.getTaskVectors().clear();
		// A fresh queue is shared by the checker and the dispatcher created below.
		OZScheduler.queue = new TaskQueue();
		TaskInfoManager.getInstance().loadTaskInfos(PropertiesManager.getTaskInfoDir());
		d.daemon = new SchedulerTCPDaemon(OZHandlerManage.getInstance());
		d.daemon.start();
		d.checker = new PeriodicCheckThread(TaskInfoManager.getTaskVectors(), OZScheduler.queue, PropertiesManager.getViewerConcurrentcount());
		d.checker.start();
		d.dispatcher = new TaskDispatcher(OZScheduler.queue);
		d.dispatcher.start();
		// These are set so that OZScheduler's own stop, reached by a -k request, finds the threads
		// started here.
		setField(OZScheduler.class, "daemon", d.daemon);
		setField(OZScheduler.class, "checker", d.checker);
		setField(OZScheduler.class, "queueProcessor", d.dispatcher);
		setField(OZScheduler.class, "handlerManager", OZHandlerManage.getInstance());
		// the daemon thread opens its port by itself: wait for it (a bare connection is taken as a
		// health check)
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(50)) {
			// This retries every 50 ms for up to 20 s. On timeout it stops the threads, then
			// rethrows the last connect error.
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					d.stop();
					throw e;
				}
			}
		}
		return d;
	}

	/**
	 * Runs the daemon in a JVM of its own: home folder, then optional extra server settings. It
	 * prints its port and ends as the scheduler does, when a stop request (OZScheduler -k) comes.
	 */
	public static void main(String[] args) throws Exception {
		SchedulerTestDaemon d = start(new File(args[0]), args.length > 1 ? args[1] : "");
		System.out.println("SCHEDULER PORT " + d.port);
		// Keeps the JVM alive until the daemon thread ends after a stop request.
		d.daemon.join();
	}

	/**
	 * The report server the scheduler's tasks run against, in its local TCP mode (which checks no
	 * licence) with its home in home, holding one report, /sales/report.ozr, that uses no data module.
	 */
	public static TestServer reportServer(File home) throws Exception {
		File report = new File(home, "repository_oztmp/sales/report.ozr");
		report.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(report)) {
			// the OZR file header (type, version, no description), then the report's ODI list
			out.write("OZR".getBytes("ISO-8859-1"));
			out.write(new byte[7]);
			out.write("<?xml version=\"1.0\"?><OZODILIST></OZODILIST>".getBytes("UTF-8"));
		}
		return TestServer.startBare(home, "-DoBareStandAlone", "x");
	}

	/** A report server on the port as a scheduler task names it, with the bare server's administrator. */
	public static ServerInfo serverInfo(int port) {
		ServerInfo info = new ServerInfo();
		info.setIsDaemon(true);
		info.setIP("127.0.0.1");
		info.setPortNo(port);
		info.setID("admin");
		info.setPWD("admin");
		return info;
	}

	/** Stops the three threads and waits for them, as OZScheduler.stop does short of exiting. */
	public void stop() throws InterruptedException {
		dispatcher.resetQueue();
		checker.stopChecking();
		daemon.stop(true);
		// Each join waits at most 10 s, and stop returns even if a thread is still running.
		dispatcher.join(10000);
		checker.join(10000);
		daemon.join(10000);
		// This releases the shared managers and timers, so a later start in the same JVM begins
		// from fresh state.
		OZHandlerManage.getInstance().release();
		PropertiesManager.releaseIdleTime();
		PropertiesManager.releaseDeletionTime();
		PropertiesManager.releaseTempRepDeleteionTime();
		Environment.s_viewer_type = viewerType;
	}

	private static void set(String name, Object value) throws Exception {
		setField(PropertiesManager.class, name, value);
	}

	/**
	 * Only static fields work here: set with a null target throws NullPointerException on an
	 * instance field.
	 */
	private static void setField(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static void write(File f, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
