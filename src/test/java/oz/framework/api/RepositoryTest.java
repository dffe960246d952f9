package oz.framework.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import oz.framework.repository.OZRepositoryItem;
import oz.framework.repositoryex.adapter.RepositoryServer;
import oz.server.TestServer;

/**
 * The Repository facade (OZFrameworkRepositoryAPI: the integer-id repository messages) against a
 * daemon with the built-in repository.
 */
public class RepositoryTest {
	/**
	 * Both tests share one server and repository. They use different names, so their order does
	 * not matter.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The client has no read timeout: a lost answer would hang the test. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static TestServer server;
	private static Repository repository;

	@BeforeClass
	public static void startServer() throws Exception {
		// The path settings follow the repository type line.
		server = RepositoryServer.start(tmp.newFolder("home"), "REPOSITORY_TYPE=BuiltIn\n" + RepositoryServer.PATHS, null);
		repository = new Repository("127.0.0.1", server.port, "admin", "admin");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) server.close();
	}

	@Test
	public void createsAndReadsItemsByIntegerIds() throws Exception {
		// 0 as parent puts the category at the root, which gives "/reports".
		int category = repository.createCategory("reports", 0);
		assertEquals(category, repository.getCategoryID("/reports"));
		// the facade hands its arguments on in the client's order: name, type (20001: ozr), description, category
		int item = repository.createItem("sales.ozr", 20001, "monthly", category, RepositoryServer.stream("<r/>"));

		assertEquals("/reports/sales.ozr", repository.getItemPath(item));
		assertEquals("<r/>", RepositoryServer.text(repository.getItem(item, -1)));
		OZRepositoryItem[] items = repository.getItemListInCategory(category);
		assertEquals(1, items.length);
		assertEquals("sales.ozr", items[0].getItemName());
		assertEquals(1, repository.getItemCountInCategory(category));

		int admin = repository.getUserIdbyName("admin");
		repository.checkOutItem(item, admin, "/work");
		assertTrue(repository.isCheckOutUser(item, admin));
		// The check-in adds a second history entry.
		repository.checkInItem(false, item, admin, RepositoryServer.stream("<r2/>"));
		assertEquals(2, repository.getHistoryItemList(item).length);
		// Rolling back with 0 brings back the first content.
		repository.rollBackItem(item, 0);
		assertEquals("<r/>", RepositoryServer.text(repository.getItem(item, -1)));
	}

	@Test
	public void createsUsersInGroups() throws Exception {
		// 0 as parent puts the group at the root.
		int group = repository.createGroup("team", 0);
		int user = repository.createUser("bobby", "bobbypw", group, "bob");
		assertEquals(user, repository.getUserIdbyName("bobby"));
		assertEquals("bobby", repository.getUserNameByID(user));
		assertEquals(group, repository.getGroupIdOfUser(user));
		assertTrue(repository.checkUserPwd(user, "bobbypw"));
		assertFalse(repository.checkUserPwd(user, "other"));
		assertEquals(1, repository.getUserListInGroup(group).length);
	}
}
