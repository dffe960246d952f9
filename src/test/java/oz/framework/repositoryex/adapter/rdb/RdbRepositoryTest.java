package oz.framework.repositoryex.adapter.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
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
import oz.framework.repositoryex.adapter.RepositoryServer;
import oz.server.TestServer;

/**
 * The RDB repository on MariaDB (REPOSITORY_TYPE=RDB over the pool of REPOSITORY_DB_ALIAS): the
 * adapter creates its tables, and users, groups and items go to the database.
 */
public class RdbRepositoryTest {
	/**
	 * Per-test folder and daemon, so each test sees tables the adapter has just created.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The client has no read timeout: a lost answer would hang the test. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private TestServer server;

	@Before
	public void startServer() throws Exception {
		// With no oz_ tables left, the RDB adapter has to create them at startup.
		RepositoryServer.dropRepositoryTables();
		server = RepositoryServer.start(tmp.newFolder("home"), "REPOSITORY_TYPE=RDB\nREPOSITORY_DB_ALIAS=repodb\n" + RepositoryServer.PATHS,
				RepositoryServer.MARIADB_POOL);
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) server.close();
		RepositoryServer.dropRepositoryTables();
	}

	@Test
	public void keepsUsersGroupsAndItemsInTheDatabase() throws Exception {
		OZFrameworkRepositoryExAPI admin = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "admin", "admin");
		// createGroup returns the group's id, "/sales", used as the user's parent.
		String group = admin.createGroup("sales", "/", "sales team");
		admin.createUserInGroup("dave", "davepw", group, "");
		admin.createCategory(new String[] { "reports" }, new String[] { "/" }, "", new int[1], new String[1]);
		int[] codes = new int[1];
		String[] msgs = new String[1];
		String id = admin.createItem(new String[] { "q1.ozr" }, new String[] { "quarter" }, new String[] { "/reports" },
				new boolean[] { false }, new InputStream[] { RepositoryServer.stream("q1 data") }, "new", codes, msgs)[0];
		// Right 3 lets dave read the item; without it his read below is refused.
		admin.modifyItemUserAuth("dave", id, 3);

		// A second client logged in as dave, so the read runs under his rights.
		OZFrameworkRepositoryExAPI dave = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "dave", "davepw");
		assertEquals("/sales", dave.getGroupIdOfUser("dave"));
		InputStream in = dave.getItemsUnCondition(new String[] { id }, new boolean[] { false }, new boolean[] { false }, codes, msgs)[0];
		assertEquals(msgs[0], "q1 data", RepositoryServer.text(in));

		// The item and user conditions are independent; one row per matching pair is enough.
		try (Connection c = TestServer.mariadb(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT i.description, u.name FROM oz_item i, oz_user u, oz_group g"
						+ " WHERE i.full_path = '/reports/q1.ozr' AND u.p_id = g.id AND g.full_path = '/sales'")) {
			assertTrue(rs.next());
			assertEquals("quarter", rs.getString(1));
			assertEquals("dave", rs.getString(2));
		}
		// a category moved under another takes its items along (full paths are rebuilt by CONCAT)
		admin.createCategory(new String[] { "archive" }, new String[] { "/" }, "", codes, msgs);
		// The item's id becomes "/archive/reports/q1.ozr", which the read below uses.
		assertTrue(admin.transferCategory("/reports", "/archive"));
		assertEquals("q1 data", RepositoryServer.text(admin.getItemsUnCondition(new String[] { "/archive/reports/q1.ozr" },
				new boolean[] { false }, new boolean[] { false }, codes, msgs)[0]));
		// dates keep their time of day (dbconfig.xml maps the schema's DATE for MariaDB)
		try (Connection c = TestServer.mariadb(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT data_type FROM information_schema.columns"
						+ " WHERE table_schema = 'oztest' AND table_name = 'oz_item' AND column_name = 'update_time'")) {
			assertTrue(rs.next());
			assertEquals("datetime", rs.getString(1));
		}
	}
}
