package oz.framework.repositoryex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import oz.framework.cp.client.OZFrameworkRepositoryExAPI;
import oz.server.TestServer;

/**
 * BuiltinToRDBConvert as users run it (path, driver, URL, user, password, date type) from a built-in
 * repository to MariaDB; an RDB repository on the copied tables and the same file root then serves
 * the items.
 */
public class BuiltinToRDBConvertTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The client has no read timeout: a lost answer would hang the test. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * The repository tables are dropped both before and after the test, so left-over rows cannot
	 * change the row read back from oz_item.
	 */
	@Before
	@After
	public void dropTables() throws Exception {
		RepositoryServer.dropRepositoryTables();
	}

	@Test
	public void copiesTheBuiltinRepositoryToTheDatabase() throws Exception {
		File root = new File(tmp.getRoot(), "builtin");
		// Forward slashes and a trailing '/' are used both in the configuration and as the
		// converter's path argument.
		String rootPath = root.getAbsolutePath().replace('\\', '/') + "/";
		String paths = "REPOSITORY_FILE_PATH=" + rootPath + "\nREPOSITORY_TEMP_DIRECTORY=%OZ_HOME%/temp/\n";
		// The converter runs only after this server is closed at the end of the block.
		try (TestServer builtin = RepositoryServer.start(tmp.newFolder("home1"), "REPOSITORY_TYPE=BuiltIn\n" + paths, null)) {
			OZFrameworkRepositoryExAPI admin = new OZFrameworkRepositoryExAPI("127.0.0.1", builtin.port, "admin", "admin");
			admin.createCategory(new String[] { "reports" }, new String[] { "/" }, "", new int[1], new String[1]);
			admin.createItem(new String[] { "q.ozr" }, new String[] { "" }, new String[] { "/reports" }, new boolean[] { false },
					new InputStream[] { RepositoryServer.stream("quarter") }, "", new int[1], new String[1]);
			// HSQLDB writes its log at intervals: wait (bounded) until the item is in it
			File log = new File(root, "db_file.log");
			long end = System.currentTimeMillis() + 10000;
			while (!(log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("q.ozr"))
					&& System.currentTimeMillis() < end)
				Thread.sleep(100);
		}

		// The arguments are path, driver, URL, user, password and date type, in that order.
		String out = TestServer.run(tmp.newFolder("run"), 60000, BuiltinToRDBConvert.class.getName(), rootPath,
				"org.mariadb.jdbc.Driver", TestServer.MARIADB_URL, "oztest", "oztest", "DATETIME");
		assertTrue(out, out.contains("Builtin repository to RDB repository convert ok."));
		try (Connection c = TestServer.mariadb(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT full_path FROM oz_item")) {
			assertTrue(rs.next());
			assertEquals("/reports/q.ozr", rs.getString(1));
		}

		// The same file root as the built-in server is used: the item list comes from the copied
		// tables, and the content from the same files.
		try (TestServer rdb = RepositoryServer.start(tmp.newFolder("home2"), "REPOSITORY_TYPE=RDB\nREPOSITORY_DB_ALIAS=repodb\n" + paths,
				RepositoryServer.MARIADB_POOL)) {
			OZFrameworkRepositoryExAPI admin = new OZFrameworkRepositoryExAPI("127.0.0.1", rdb.port, "admin", "admin");
			InputStream in = admin.getItemsUnCondition(new String[] { "/reports/q.ozr" }, new boolean[] { false }, new boolean[] { false },
					new int[1], new String[1])[0];
			// The content must match what was stored when the item was created.
			assertEquals("quarter", RepositoryServer.text(in));
		}
	}
}
