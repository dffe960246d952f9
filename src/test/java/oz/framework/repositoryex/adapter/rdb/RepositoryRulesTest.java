package oz.framework.repositoryex.adapter.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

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
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.TestServer;

/**
 * Login, permission, history and move rules of the repository (built-in database) as a client meets
 * them through the daemon.
 */
public class RepositoryRulesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The client has no read timeout: a lost answer would hang the test. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static TestServer server;
	private static OZFrameworkRepositoryExAPI admin;

	@BeforeClass
	public static void startServer() throws Exception {
		server = RepositoryServer.start(tmp.newFolder("home"), "REPOSITORY_TYPE=BuiltIn\n" + RepositoryServer.PATHS, null);
		admin = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "admin", "admin");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) server.close();
	}

	private static String createItem(String category, String name, String content) throws Exception {
		int[] codes = new int[1];
		String[] msgs = new String[1];
		admin.createCategory(new String[] { category }, new String[] { "/" }, "", new int[1], new String[1]);
		String id = admin.createItem(new String[] { name }, new String[] { "" }, new String[] { "/" + category },
				new boolean[] { false }, new InputStream[] { RepositoryServer.stream(content) }, "v1", codes, msgs)[0];
		assertEquals(msgs[0], 0, codes[0]);
		return id;
	}

	private static String read(OZFrameworkRepositoryExAPI api, String id, int[] codes, String[] msgs) throws Exception {
		InputStream in = api.getItemsUnCondition(new String[] { id }, new boolean[] { false }, new boolean[] { false }, codes, msgs)[0];
		return in == null ? null : RepositoryServer.text(in);
	}

	@Test
	public void refusesLoginWithAWrongPassword() throws Exception {
		String group = admin.createGroup("staff", "/", "");
		admin.createUserInGroup("carol", "rightpw", group, "");
		assertTrue(admin.checkUserPwd("carol", "rightpw"));
		try {
			new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "carol", "wrongpw");
			fail("login with a wrong password was accepted");
		} catch (OZCPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid ID or Password"));
		}
		new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "carol", "rightpw");
	}

	@Test
	public void readingAnItemNeedsReadPermission() throws Exception {
		String id = createItem("secret", "plan.ozr", "plan");
		String group = admin.createGroup("readers", "/", "");
		admin.createUserInGroup("alice", "alicepw", group, "");
		OZFrameworkRepositoryExAPI alice = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "alice", "alicepw");
		int[] codes = new int[1];
		String[] msgs = new String[1];

		admin.modifyItemUserAuth("alice", id, 1); // view only
		read(alice, id, codes, msgs);
		assertEquals(msgs[0], 10702008, codes[0]);

		admin.modifyItemUserAuth("alice", id, 3); // view and read
		assertEquals(3, admin.getUserAuthToItem("alice", id));
		assertEquals("plan", read(alice, id, codes, msgs));
		assertEquals(0, codes[0]);

		// a right of the user's group on the category covers the items in it
		String others = admin.createGroup("others", "/", "");
		admin.createUserInGroup("bert", "bertpw", others, "");
		OZFrameworkRepositoryExAPI bert = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "bert", "bertpw");
		read(bert, id, codes, msgs);
		assertEquals(msgs[0], 10702008, codes[0]);
		admin.modifyCategoryGroupAuth("/secret", others, 3);
		assertEquals(3, admin.getGroupAuthToCategory("/secret", others));
		assertEquals("plan", read(bert, id, codes, msgs));
	}

	/** A group's item list holds only the items on which the group has the asked permission. */
	@Test
	public void listsTheItemsAGroupMayView() throws Exception {
		int[] codes = new int[2];
		String[] msgs = new String[2];
		String[] ids = admin.createItem(new String[] { "open.ozr", "shut.ozr" }, new String[] { "", "" }, new String[] { "/", "/" },
				new boolean[] { false, false }, new InputStream[] { RepositoryServer.stream("open"), RepositoryServer.stream("shut") },
				"", codes, msgs);
		assertEquals(msgs[0], 0, codes[0]);
		String group = admin.createGroup("viewers", "/", "");
		assertTrue(admin.modifyItemGroupAuth(group, ids[0], 3)); // view and read
		assertTrue(admin.modifyItemGroupAuth(group, ids[1], 1)); // view only
		IOZItemInfoList list = admin.getItemListAuthToGroup(group, 2);
		assertEquals(1, list.getSize());
		assertEquals(ids[0], list.getItemInfo(0).getItemID());
	}

	@Test
	public void checkInKeepsEarlierVersions() throws Exception {
		String id = createItem("drafts", "memo.ozr", "first text");
		int[] codes = new int[1];
		String[] msgs = new String[1];
		InputStream out = admin.checkOutItem(new String[] { id }, new String[] { "/work" }, new long[] { 0 }, new boolean[] { false },
				new String[] { "edit" }, codes, msgs)[0];
		assertEquals("first text", RepositoryServer.text(out));
		assertTrue(admin.checkInItem(new String[] { id }, new boolean[] { false }, new InputStream[] { RepositoryServer.stream("second text") },
				"v2", new boolean[] { false }, codes, msgs)[0]);

		IOZHistoryInfoList history = admin.getHistoryItemList(id);
		assertEquals(2, history.getSize());
		assertEquals("v2", history.getHistoryInfo(1).getHistoryCheckInComment());
		assertEquals("first text", RepositoryServer.text(admin.getItemByVersion(id, 0, false)));
		assertEquals("second text", read(admin, id, codes, msgs));
	}

	@Test
	public void renamedItemMovesToAnotherCategory() throws Exception {
		String id = createItem("inbox", "a.ozr", "content");
		admin.createCategory(new String[] { "archive" }, new String[] { "/" }, "", new int[1], new String[1]);
		assertEquals("/inbox/b.ozr", admin.modifyItemName(id, "b.ozr", "renamed"));
		assertTrue(admin.transferItem(new String[] { "/inbox/b.ozr" }, "/archive"));

		assertEquals(0, admin.getItemListInCategory("/inbox").getSize());
		assertEquals("/archive/b.ozr", admin.getItemListInCategory("/archive").getItemInfo(0).getItemID());
		assertEquals("content", read(admin, "/archive/b.ozr", new int[1], new String[1]));
	}

	@Test
	public void renamesAnItemToANameWithAnApostrophe() throws Exception {
		String id = createItem("letters", "a.ozr", "dear");
		assertEquals("/letters/O'Neil.ozr", admin.modifyItemName(id, "O'Neil.ozr", ""));
		assertEquals("/letters/O'Neil.ozr", admin.getItemListInCategory("/letters").getItemInfo(0).getItemID());
	}
}
