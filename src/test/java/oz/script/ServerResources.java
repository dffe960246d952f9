package oz.script;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.server.LicenseManager;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.system2.LicenseChecker;
import oz.xml.ParserFactory;
import oz.xml.XmlPropertiesLoader;

/**
 * Test helper: the server's resources in this JVM, set up in a home made from the project's conf/
 * the way the daemon goes on once its licence check has passed; its pool "script" reaches the
 * test database (MariaDB oztest).
 */
public final class ServerResources {

	private ServerResources() {
	}

	public static ResourceManager start(File home) throws Exception {
		File conf = new File(home, "conf");
		conf.mkdirs();
		for (File f : new File(System.getProperty("basedir", "."), "conf").listFiles())
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		File props = new File(conf, "ozserver.properties");
		String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1)
				.replace("path.oz.server.home=.", "path.oz.server.home=" + home.getAbsolutePath().replace('\\', '/'));
		Files.write(props.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		String pool = "script.vendor=MARIADB\nscript.host=127.0.0.1\nscript.port=3306\nscript.database=oztest\n"
				+ "script.user=oztest\nscript.password=oztest\nscript.initconns=0\nscript.maxconns=2\nscript.timeout=5\n";
		Files.write(new File(conf, "db.properties").toPath(), pool.getBytes(StandardCharsets.ISO_8859_1));

		System.setProperty(PathProperties.KEY_CONFIG_FILE, props.getAbsolutePath());
		PathProperties pp = new PathProperties(null, null);
		new MailManager(pp.getOZMailManagerConfigFileName());
		new OZLogManager(pp.getLogConfigureFileName());
		ParserFactory.setProperties(XmlPropertiesLoader.load(pp.getXMLConfigureFileName()));
		// what the daemon's licence check leaves set when it passes
		LicenseManager.daemonMode = true;
		ResourceManager.setLicenseType(0, "");
		LicenseChecker.validated = true;
		ResourceManager rm = new ResourceManager();
		rm.initialize();
		rm.loadingFramework();
		return rm;
	}

	public static void stop() {
		ResourceManager rm = ResourceManager.getInstance();
		if (rm != null)
			rm.release();
		System.clearProperty(PathProperties.KEY_CONFIG_FILE);
		LicenseChecker.validated = false;
		LicenseManager.daemonMode = false;
	}
}
