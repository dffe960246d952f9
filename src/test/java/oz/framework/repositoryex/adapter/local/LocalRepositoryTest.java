package oz.framework.repositoryex.adapter.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkRepositoryExAPI;
import oz.framework.repositoryex.adapter.RepositoryServer;
import oz.server.TestServer;

/**
 * The local-file repository (REPOSITORY_TYPE=NONE): categories are folders and items are files under
 * REPOSITORY_FILE_PATH; it keeps no history.
 */
public class LocalRepositoryTest {
	/**
	 * One daemon serves the whole class, so item and category names must not collide between
	 * tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The client has no read timeout: a lost answer would hang the test. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static TestServer server;
	private static File root;

	@BeforeClass
	public static void startServer() throws Exception {
		File home = tmp.newFolder("home");
		// REPOSITORY_FILE_PATH from PATHS resolves to home/repository_files; items are checked as
		// files there.
		root = new File(home, "repository_files");
		// Null pools: the local repository needs no database.
		server = RepositoryServer.start(home, "REPOSITORY_TYPE=NONE\n" + RepositoryServer.PATHS, null);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) server.close();
	}

	@Test
	public void itemsAreFilesThatCanBeRenamedAndMoved() throws Exception {
		OZFrameworkRepositoryExAPI admin = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "admin", "admin");
		// Two categories in one call; both result arrays must be as long as the name array.
		admin.createCategory(new String[] { "new", "done" }, new String[] { "/", "/" }, "", new int[2], new String[2]);
		int[] codes = new int[1];
		String[] msgs = new String[1];
		String id = admin.createItem(new String[] { "a.odi" }, new String[] { "" }, new String[] { "/new" },
				new boolean[] { false }, new InputStream[] { RepositoryServer.stream("odi") }, "", codes, msgs)[0];
		assertEquals(msgs[0], "/new/a.odi", id);
		assertEquals("odi", new String(Files.readAllBytes(new File(root, "new/a.odi").toPath()), "UTF-8"));

		// The rename returns the new id; the old id "/new/a.odi" no longer names the item.
		assertEquals("/new/b.odi", admin.modifyItemName(id, "b.odi", ""));
		// The move must use the id the rename returned.
		assertTrue(admin.transferItem(new String[] { "/new/b.odi" }, "/done"));
		assertFalse(new File(root, "new/a.odi").exists());
		assertTrue(new File(root, "done/b.odi").exists());
		assertEquals("/done/b.odi", admin.getItemListInCategory("/done").getItemInfo(0).getItemID());

		// Asking for history fails with OZCPException rather than returning an empty list.
		try {
			admin.getHistoryItemList("/done/b.odi");
			fail("the local repository has no history");
		} catch (OZCPException e) {
			assertEquals("Not supported.", e.getMessage());
		}
	}
}
