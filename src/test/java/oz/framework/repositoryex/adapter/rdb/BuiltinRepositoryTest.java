package oz.framework.repositoryex.adapter.rdb;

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
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.script.js.builtin.repository.OZJSRemoteRepositoryImpl;
import oz.server.TestServer;
import oz.util.SortProperties;

/**
 * The built-in repository (REPOSITORY_TYPE=BuiltIn: HSQLDB at &lt;root&gt;/db_file) in a daemon,
 * used through the repositoryex client API.
 */
public class BuiltinRepositoryTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The client has no read timeout: a lost answer would hang the test. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static TestServer server;
	private static File home;

	@BeforeClass
	public static void startServer() throws Exception {
		home = tmp.newFolder("home");
		server = RepositoryServer.start(home, "REPOSITORY_TYPE=BuiltIn\n" + RepositoryServer.PATHS, null);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) server.close();
	}

	private static OZFrameworkRepositoryExAPI admin() throws Exception {
		return new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "admin", "admin");
	}

	@Test
	public void storesItemsInCategories() throws Exception {
		OZFrameworkRepositoryExAPI api = admin();
		String[] cats = api.createCategory(new String[] { "reports" }, new String[] { "/" }, "new", new int[1], new String[1]);
		assertEquals("/reports", cats[0]);
		int[] codes = new int[1];
		String[] msgs = new String[1];
		String[] items = api.createItem(new String[] { "sales.ozr" }, new String[] { "monthly" }, cats, new boolean[] { false },
				new InputStream[] { RepositoryServer.stream("<report/>") }, "first", codes, msgs);
		assertEquals(msgs[0], "/reports/sales.ozr", items[0]);

		InputStream[] got = api.getItemsUnCondition(items, new boolean[] { false }, new boolean[] { false }, codes, msgs);
		assertEquals("<report/>", RepositoryServer.text(got[0]));
		IOZItemInfoList list = api.getItemListInCategory("/reports");
		assertEquals(1, list.getSize());
		assertEquals("sales.ozr", list.getItemInfo(0).getItemName());
		assertTrue(new File(home, "repository_files/db_file.script").exists());
	}

	/** A group moved under the root takes its users along (the move once waited forever on its own rows). */
	@Test
	public void movesAGroupWithItsUsers() throws Exception {
		OZFrameworkRepositoryExAPI api = admin();
		api.createGroup("sales", "/", "");
		api.createGroup("east", "/sales", "");
		api.createUserInGroup("erin", "erinpw", "/sales/east", "");
		assertTrue(api.transferGroup("/sales/east", "/"));
		assertEquals("/", api.getGroupInfo("/east").getParentGroupID());
		assertEquals("/east", api.getGroupIdOfUser("erin"));
	}

	/** Renaming a category leaves a sibling whose name starts with the same text, and its items, in place. */
	@Test
	public void renamesACategoryButNotItsNamesakes() throws Exception {
		OZFrameworkRepositoryExAPI api = admin();
		api.createCategory(new String[] { "plan", "planning" }, new String[] { "/", "/" }, "", new int[2], new String[2]);
		int[] codes = new int[1];
		String[] msgs = new String[1];
		api.createItem(new String[] { "q3.ozr" }, new String[] { "" }, new String[] { "/planning" }, new boolean[] { false },
				new InputStream[] { RepositoryServer.stream("q3") }, "", codes, msgs);
		assertEquals(msgs[0], 0, codes[0]);
		assertEquals("/draft", api.modifyCategoryName("/plan", "draft", ""));
		assertEquals("/planning/q3.ozr", api.getItemListInCategory("/planning").getItemInfo(0).getItemID());
		assertEquals(0, api.getItemListInCategory("/draft").getSize());
	}

	/** Only the group's admin is listed as its admin, not every member. */
	@Test
	public void listsOnlyTheAdminOfAGroup() throws Exception {
		OZFrameworkRepositoryExAPI api = admin();
		api.createGroup("support", "/", "");
		api.createUserInGroup("sam", "sampw", "/support", "");
		api.createUserInGroup("sue", "suepw", "/support", "");
		assertTrue(api.addGroupAdmin("sam", "/support"));
		IOZUserInfoList admins = api.getUserAdminListInGroup("/support");
		assertEquals(1, admins.getSize());
		assertEquals("sam", admins.getUserInfo(0).getUserName());
	}

	/** A group admin changes and deletes the users of its own group, not those of another group nor an admin. */
	@Test
	public void letsAGroupAdminChangeOnlyItsOwnGroupsUsers() throws Exception {
		OZFrameworkRepositoryExAPI api = admin();
		api.createGroup("north", "/", "");
		api.createGroup("south", "/", "");
		api.createUserInGroup("nina", "ninapw", "/north", "");
		api.createUserInGroup("nick", "nickpw", "/north", "");
		api.createUserInGroup("sol", "solpw", "/south", "");
		assertTrue(api.addGroupAdmin("nina", "/north"));
		OZFrameworkRepositoryExAPI nina = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "nina", "ninapw");
		assertTrue(nina.modifyUserPwd("nick", "nickpw", "nickpw2"));
		assertTrue(nina.modifyUserDesc("nick", "north desk"));
		for (String other : new String[] { "sol", "admin" }) {
			try {
				nina.modifyUserPwd(other, "", "taken");
				fail("changed the password of " + other);
			} catch (OZCPException expected) {
			}
			try {
				nina.modifyUserDesc(other, "taken");
				fail("changed the description of " + other);
			} catch (OZCPException expected) {
			}
		}
		try {
			nina.deleteUser("sol");
			fail("deleted sol");
		} catch (OZCPException expected) {
		}
		assertTrue(api.checkUserPwd("sol", "solpw"));
		assertTrue(api.checkUserPwd("admin", "admin"));
		assertTrue(nina.deleteUser("nick"));
	}

	/** Only the users of the groups it administers may a group admin lock out, not those of its own group. */
	@Test
	public void letsAGroupAdminDisableLoginOnlyInGroupsItAdministers() throws Exception {
		OZFrameworkRepositoryExAPI api = admin();
		api.createGroup("east", "/", "");
		api.createGroup("west", "/", "");
		api.createUserInGroup("ed", "edpw", "/east", "");
		api.createUserInGroup("eve", "evepw", "/east", "");
		api.createUserInGroup("wes", "wespw", "/west", "");
		assertTrue(api.addGroupAdmin("ed", "/west"));
		OZFrameworkRepositoryExAPI ed = new OZFrameworkRepositoryExAPI("127.0.0.1", server.port, "ed", "edpw");
		ed.disableUserLogin("wes");
		assertFalse(api.isLoginEnabled("wes"));
		try {
			ed.disableUserLogin("eve");
			fail("locked out eve");
		} catch (OZCPException expected) {
		}
		assertTrue(api.isLoginEnabled("eve"));
	}

	/** A script's repository object on this server adds new items to an existing category and to the root. */
	@Test
	public void scriptUploadsIntoTheRootAndExistingCategories() throws Exception {
		OZJSRemoteRepositoryImpl script = new OZJSRemoteRepositoryImpl("127.0.0.1", server.port, "admin", "admin", false);
		for (String path : new String[] { "/drafts/a.ozr", "/drafts/b.ozr", "/loose.ozr" }) {
			script.uploadFile(RepositoryServer.stream(path), "", path, false, "");
			assertEquals(path, RepositoryServer.text(script.downloadFile(path)));
		}
	}

	@Test
	public void savesAndReloadsItsConfiguration() throws Exception {
		OZFrameworkRepositoryExAPI api = admin();
		SortProperties p = api.getRepositoryConfig();
		assertEquals("BuiltIn", p.getProperty("REPOSITORY_TYPE"));
		p.setProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", "7");
		api.setRepositoryConfig(p);
		api.repositoryReload();
		assertEquals("7", api.getRepositoryConfig().getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS"));
		String saved = new String(Files.readAllBytes(new File(home, "conf/repository.properties").toPath()), "UTF-8");
		assertTrue(saved, saved.contains("REPOSITORY_HISTORY_ITEM_VALID_DAYS=7"));
	}
}
