package oz.framework.repositoryex.adapter.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import oz.framework.api.Repository;
import oz.framework.cp.client.OZFrameworkRepositoryExAPI;
import oz.framework.repositoryex.adapter.RepositoryServer;
import oz.server.TestServer;

/**
 * The hybrid repository (REPOSITORY_TYPE=HYBRID): users and rights in the database (MariaDB), item
 * files as plain files under REPOSITORY_HYBRID_FILE_PATH.
 */
public class HybridRepositoryTest {
	/**
	 * A fresh folder per test, since every test starts its own daemons.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The client has no read timeout: a lost answer would hang the test. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private TestServer server;
	private File home;

	@Before
	public void startServer() throws Exception {
		RepositoryServer.dropRepositoryTables();
		// The hybrid adapter leaves a new database without an administrator (the servlet's account
		// page adds one); the RDB adapter of the daemon makes the tables with one.
		RepositoryServer.start(tmp.newFolder("rdb"), "REPOSITORY_TYPE=RDB\nREPOSITORY_DB_ALIAS=repodb\n", RepositoryServer.MARIADB_POOL).close();
		// Kept so tests can look for the plain item files under home/hybrid.
		home = tmp.newFolder("home");
		server = RepositoryServer.start(home, "REPOSITORY_TYPE=HYBRID\nREPOSITORY_DB_ALIAS=repodb\n"
				+ "REPOSITORY_FILE_PATH=%OZ_HOME%/repository_files/\nREPOSITORY_HYBRID_FILE_PATH=%OZ_HOME%/hybrid/\n"
				+ "REPOSITORY_TEMP_DIRECTORY=%OZ_HOME%/temp/\n", RepositoryServer.MARIADB_POOL);
	}

	/**
	 * Drops the tables again so the next class sharing the schema finds none left from here.
	 */
	@After
	public void stopServer() throws Exception {
		// server is null if startup failed; the tables are dropped even then.
		if (server != null) server.close();
		RepositoryServer.dropRepositoryTables();
	}

	@Test
	public void storesItemFilesUnderTheHybridPath() throws Exception {
		OZFrameworkRepositoryExAPI admin = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "admin", "admin");
		// Name and parent arrays run in parallel; the result code and message arrays are ignored
		// here.
		admin.createCategory(new String[] { "forms" }, new String[] { "/" }, "", new int[1], new String[1]);
		int[] codes = new int[1];
		String[] msgs = new String[1];
		// msgs[0] is the assertion message, so a failed create shows the server's reason.
		String id = admin.createItem(new String[] { "f.ozr" }, new String[] { "" }, new String[] { "/forms" },
				new boolean[] { false }, new InputStream[] { RepositoryServer.stream("form") }, "new", codes, msgs)[0];
		assertEquals(msgs[0], "/forms/f.ozr", id);

		// The item lands under REPOSITORY_HYBRID_FILE_PATH, as hybrid/<category>/<name>, not under
		// repository_files.
		File file = new File(home, "hybrid/forms/f.ozr");
		assertTrue(file.exists());
		assertEquals("form", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		InputStream in = admin.getItemsUnCondition(new String[] { id }, new boolean[] { false }, new boolean[] { false }, codes, msgs)[0];
		assertEquals("form", RepositoryServer.text(in));
	}

	/**
	 * Copying an item (type 201) and moving a category (type 130) read the items from their files
	 * and store them again like new items.
	 */
	@Test
	public void copiesAndMovesItemsBetweenCategories() throws Exception {
		// This client names categories and items by int ids rather than paths.
		Repository repository = new Repository("127.0.0.1", server.port, "admin", "admin");
		// Parent 0 puts the category at the top: "forms" becomes hybrid/forms.
		int forms = repository.createCategory("forms", 0);
		int done = repository.createCategory("done", 0);
		int item = repository.createItem("f.ozr", 20001, "", forms, RepositoryServer.stream("form"));
		repository.copyItem(done, item); // the client's order: category, item
		assertEquals("form", new String(Files.readAllBytes(new File(home, "hybrid/done/f.ozr").toPath()), "UTF-8"));
		// The copy adds exactly one item to done; the original stays in forms.
		assertEquals(1, repository.getItemListInCategory(done).length);
		// Moving forms under done moves its file from hybrid/forms/f.ozr to
		// hybrid/done/forms/f.ozr.
		repository.updateUpperCategoryId(forms, done);
		assertEquals("form", new String(Files.readAllBytes(new File(home, "hybrid/done/forms/f.ozr").toPath()), "UTF-8"));
	}

	/** Moving a category (type 130) takes its subcategories and their items along. */
	@Test
	public void movesACategoryWithItsSubcategories() throws Exception {
		Repository repository = new Repository("127.0.0.1", server.port, "admin", "admin");
		int forms = repository.createCategory("forms", 0);
		int sub = repository.createCategory("a", forms);
		int done = repository.createCategory("done", 0);
		repository.createItem("f.ozr", 20001, "", sub, RepositoryServer.stream("form"));
		// The item two levels down moves from hybrid/forms/a/f.ozr to hybrid/done/forms/a/f.ozr.
		repository.updateUpperCategoryId(forms, done);
		assertEquals("form", new String(Files.readAllBytes(new File(home, "hybrid/done/forms/a/f.ozr").toPath()), "UTF-8"));
	}
}
