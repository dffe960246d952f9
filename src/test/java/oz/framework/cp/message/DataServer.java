package oz.framework.cp.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.server.LicenseManager;
import oz.server.MessageHandler;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.xml.ParserFactory;
import oz.xml.XmlPropertiesLoader;

/**
 * Test helper for the data module and DAC requests: the server's resources in this JVM as the
 * daemon sets them up once its licence check has passed, from a home made of the project's conf/
 * with the pool "dm" on the test database (MariaDB oztest) and a local-file repository holding
 * dm/dm_items.odi and dm/dm_trans.odi, and DmUserCode as user-defined logger; requests go through the server's MessageHandler.
 */
final class DataServer {

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/oztest";

	private DataServer() {
	}

	static ResourceManager start(File home) throws Exception {
		File conf = new File(home, "conf");
		File repo = new File(home, "repo/dm");
		conf.mkdirs();
		repo.mkdirs();
		for (File f : new File(System.getProperty("basedir", "."), "conf").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		String path = home.getAbsolutePath().replace('\\', '/');
		File props = new File(conf, "ozserver.properties");
		write(props, new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1)
				.replace("path.oz.server.home=.", "path.oz.server.home=" + path));
		write(new File(conf, "db.properties"), "dm.vendor=MARIADB\ndm.host=127.0.0.1\ndm.port=3306\n"
				+ "dm.database=oztest\ndm.user=oztest\ndm.password=oztest\ndm.initconns=0\ndm.maxconns=3\ndm.timeout=5\n");
		write(new File(conf, "repository.properties"), "REPOSITORY_TYPE=NONE\nREPOSITORY_FILE_PATH=" + path
				+ "/repo/\nREPOSITORY_TEMP_DIRECTORY=" + path + "/temp/\n");
		write(new File(conf, "ozudl.properties"), "OZ_USER_DEFINED_LOG.Active=true\nOZ_USER_DEFINED_LOG.Class="
				+ DmUserCode.class.getName() + "\n");
		for (String odi : new String[] { "dm_items.odi", "dm_trans.odi" })
			try (InputStream in = DataServer.class.getResourceAsStream(odi)) {
				Files.copy(in, new File(repo, odi).toPath());
			}

		System.setProperty(PathProperties.KEY_CONFIG_FILE, props.getAbsolutePath());
		PathProperties pp = new PathProperties(null, null);
		new MailManager(pp.getOZMailManagerConfigFileName());
		new OZLogManager(pp.getLogConfigureFileName());
		ParserFactory.setProperties(XmlPropertiesLoader.load(pp.getXMLConfigureFileName()));
		// what the licence check leaves set when it passes
		ResourceManager.setLicenseType(0, "");
		LicenseManager.useEForm = true;
		ResourceManager rm = new ResourceManager();
		rm.initialize();
		rm.loadingFramework();
		return rm;
	}

	static void stop() {
		ResourceManager rm = ResourceManager.getInstance();
		if (rm != null)
			rm.release();
		LicenseManager.useEForm = false;
		System.clearProperty(PathProperties.KEY_CONFIG_FILE);
	}

	/** Sends the client's message through the server's MessageHandler and reads the response. */
	static OZCPResponseAbstract call(ResourceManager rm, OZCPRequestAbstract req) throws Exception {
		req.getEnvironment().setUser("guest");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		OZDataOutputStream out = new OZDataOutputStream(new DataOutputStream(wire));
		req.write(out);
		out.flush();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		new MessageHandler(rm).handleStandardRequest(10001, new DataInputStream(new ByteArrayInputStream(wire.toByteArray())),
				new DataOutputStream(answer), "127.0.0.1", null, null, null, false, false, null);
		OZDataInputStream in = new OZDataInputStream(new DataInputStream(new ByteArrayInputStream(answer.toByteArray())));
		if (in.readInt() != 10001)
			throw new AssertionError("not a 10001 response");
		OZCPResponseAbstract res = (OZCPResponseAbstract) Class.forName(in.readString()).getDeclaredConstructor().newInstance();
		res.read(in);
		return res;
	}

	static void sql(String... statements) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "oztest", "oztest"); Statement s = c.createStatement()) {
			for (String q : statements)
				s.execute(q);
		}
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
