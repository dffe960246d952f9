package oz.scheduler.main;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import oz.scheduler.ServerInfo;

/**
 * Test helper: the report server the scheduler's tasks run against, in its local TCP mode
 * (OZServer -DoBareStandAlone, which checks no licence), in a JVM of its own with its home in a
 * temporary folder, holding one report, /sales/report.ozr, that uses no data module.
 */
public class BareOZServer implements AutoCloseable {
	public final int port;
	private final ChildJvm jvm;

	public BareOZServer(File home) throws Exception {
		File report = new File(home, "repository_oztmp/sales/report.ozr");
		report.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(report)) {
			// the OZR file header (type, version, no description), then the report's ODI list
			out.write("OZR".getBytes("ISO-8859-1"));
			out.write(new byte[7]);
			out.write("<?xml version=\"1.0\"?><OZODILIST></OZODILIST>".getBytes("UTF-8"));
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		jvm = new ChildJvm(home, "", "oz.server.OZServer", "-DoBareStandAlone", String.valueOf(port), "x",
				home.getAbsolutePath());
		if (!jvm.awaitOutput("OZ TCP Server is ready up", 60000)) {
			jvm.close();
			throw new AssertionError("the report server did not start:\n" + jvm.output());
		}
	}

	/** The server as a scheduler task names it, with the bare server's administrator. */
	public ServerInfo serverInfo() {
		ServerInfo info = new ServerInfo();
		info.setIsDaemon(true);
		info.setIP("127.0.0.1");
		info.setPortNo(port);
		info.setID("admin");
		info.setPWD("admin");
		return info;
	}

	public void close() throws Exception {
		jvm.close();
	}
}
