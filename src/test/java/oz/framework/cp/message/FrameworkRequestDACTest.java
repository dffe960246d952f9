package oz.framework.cp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.Parameter;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZSQLAction;
import oz.framework.dac.DACInfo;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.db.ConnectionPoolLoader;
import oz.framework.db.OZConnection;
import oz.framework.db.PoolManager;
import oz.framework.db.StoredPoolManager;
import oz.server.OrderedProperties;
import oz.server.ResourceManager;
import oz.server.TestServer;

/**
 * A client's data actions (FrameworkRequestDAC: insert 0, delete 1, update 3) and transactions
 * (FrameworkRequestTransaction, 1801) through the server's MessageHandler: the statements run on
 * MariaDB in one transaction, committed at the end, rolled back when one fails.
 */
public class FrameworkRequestDACTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ResourceManager rm;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.sql("DROP TABLE IF EXISTS dac_item", "CREATE TABLE dac_item (id INT PRIMARY KEY, name VARCHAR(20))");
		rm = DataServer.start(tmp.newFolder("home"));
	}

	@Before
	public void rows() throws Exception {
		TestServer.sql("DELETE FROM dac_item", "INSERT INTO dac_item VALUES (1, 'old'), (2, 'gone')");
	}

	@AfterClass
	public static void stop() throws Exception {
		DataServer.stop();
		TestServer.sql("DROP TABLE IF EXISTS dac_item");
	}

	private static OZDACItem item(int type, String[] source, String[] destination) {
		OZDACItem it = new OZDACItem();
		it.type = type;
		it.dstoreName = "db";
		it.dsetName = "dacitem";
		it.extArgument = "";
		it.m_source = new OZDACData[source.length];
		for (int i = 0; i < source.length; i++)
			it.m_source[i] = new OZDACData("s" + i, Types.VARCHAR, false, source[i]);
		it.m_destination = new OZDACData[destination.length];
		for (int i = 0; i < destination.length; i++)
			it.m_destination[i] = new OZDACData("d" + i, Types.VARCHAR, false, destination[i]);
		return it;
	}

	private static OZCPResponseAbstract send(OZDACItem... items) throws Exception {
		DACInfo info = new DACInfo();
		info.name = "dm";
		info.type = "dm_items.odi";
		info.attributes.put("minId", "1");
		info.items = items;
		FrameworkRequestDACCM req = new FrameworkRequestDACCM();
		req.setType(1000);
		req.setTransaction(info);
		return DataServer.call(rm, req);
	}

	private static List<String> table() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = TestServer.mariadb();
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT id, name FROM dac_item ORDER BY id")) {
			while (rs.next())
				rows.add(rs.getInt(1) + "=" + rs.getString(2));
		}
		return rows;
	}

	@Test
	public void writesRowsAndRollsBackWhenAStatementFails() throws Exception {
		OZCPResponseAbstract ok = send(item(0, new String[] { "10", "cup" }, new String[0]),
				item(3, new String[] { "new" }, new String[] { "1" }), item(1, new String[0], new String[] { "2" }));
		assertTrue(ok.toString(), ok instanceof FrameworkResponseDAC);
		assertEquals("[1, 1, 1, ]", java.util.Arrays.toString(((FrameworkResponseDAC) ok).getResult()));
		assertEquals("[1=new, 10=cup]", table().toString());

		// the second insert breaks the primary key: the first one is rolled back with it
		OZCPResponseAbstract failed = send(item(0, new String[] { "11", "mug" }, new String[0]),
				item(0, new String[] { "10", "dup" }, new String[0]));
		assertTrue(failed instanceof OZCPExceptionMessage);
		assertTrue(((OZCPExceptionMessage) failed).getMessage().contains("Duplicate"));
		assertEquals("[1=new, 10=cup]", table().toString());
	}

	/** The request's pool manager (StoredPoolManager) hands out a connection again after the last one came back. */
	@Test
	public void storedPoolGivesAConnectionAgainAfterTheLastFree() throws Exception {
		StoredPoolManager pools = new StoredPoolManager(PoolManager.getInstance(null, null));
		OZConnection c = pools.getConnectionByAlias("dm");
		pools.freeConnectionByAlias("dm", c);
		c = pools.getConnectionByAlias("dm");
		assertTrue(c.getConnection().isValid(5));
		pools.freeConnectionByAlias("dm", c);
		pools.releaseAll();
	}

	/** Threads taking connections from different pools at once each see their own pool's info. */
	@Test
	public void poolInfoIsThatOfTheCallingThread() throws Exception {
		PoolManager pools = (PoolManager) PoolManager.getInstance(null, null);
		OrderedProperties p = new OrderedProperties();
		p.load(new ByteArrayInputStream(TestServer.mariadbPool("dm2", 1).getBytes(StandardCharsets.UTF_8)));
		pools.addPool(ConnectionPoolLoader.loadConnectionPoolInfo("MARIADB", "dm2", p, rm.getOZDBConfigManager().getVendor("MARIADB")));
		try {
			OZConnection c = pools.getConnectionByAlias("dm");
			Thread other = new Thread(() -> {
				try {
					pools.freeConnectionByAlias("dm2", pools.getConnectionByAlias("dm2"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			other.start();
			other.join();
			assertEquals("dm", pools.getConnectionPoolInfo().getAlias());
			pools.freeConnectionByAlias("dm", c);
		} finally {
			pools.removePool("dm2");
		}
	}

	/** A transaction request (1801): the module's script runs its transaction set per input row. */
	private static OZCPResponseAbstract transaction(String input) throws Exception {
		FrameworkRequestTransaction req = new FrameworkRequestTransaction();
		req.setType(1801);
		req.setOdiName("/dm/dm_trans.odi");
		req.setInputData(input);
		req.setParameters(new Parameter[0]);
		return DataServer.call(rm, req);
	}

	@Test
	public void transactionCommitsItsRowsOrNone() throws Exception {
		assertTrue(transaction("[{\"id\":20,\"name\":\"a\"},{\"id\":21,\"name\":\"b\"}]") instanceof FrameworkResponseTransaction);
		assertEquals("[1=old, 2=gone, 20=a, 21=b]", table().toString());

		// the second row breaks the primary key: the first one is rolled back with it
		assertTrue(transaction("[{\"id\":22,\"name\":\"c\"},{\"id\":20,\"name\":\"dup\"}]") instanceof FrameworkResponseTransaction);
		assertEquals("[1=old, 2=gone, 20=a, 21=b]", table().toString());
	}

	/** A data module's SQL action that waits for a commit keeps its update open, so a rollback undoes it. */
	@Test
	public void sqlActionRollbackUndoesItsUpdate() throws Exception {
		OZDataModule dm = DataModuleLoaderFactory.getLoader(null).getDataModule(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<OZDATAMODULE NAME=\"act\"><OZPARAMETERSTORE NAME=\"params\"><OZPARAMETERSET NAME=\"OZParam\"/></OZPARAMETERSTORE>"
				+ "<OZDBSTORE NAME=\"db\" VENDOR=\"MARIADB\" USERNAME=\"\" PASSWORD=\"\" USEALIAS=\"true\" POOLALIAS=\"dm\">"
				+ "<OZSQLACTION NAME=\"rename\" ISNEEDCOMMIT=\"false\">UPDATE dac_item SET name = 'new' WHERE id = 1</OZSQLACTION>"
				+ "</OZDBSTORE></OZDATAMODULE>").getBytes(StandardCharsets.UTF_8)), false);
		OZSQLAction action = (OZSQLAction) dm.getAction("rename");
		Field statement = OZSQLAction.class.getDeclaredField("statement");
		statement.setAccessible(true);
		try (Connection c = TestServer.mariadb()) {
			statement.set(action, c.createStatement());
			assertEquals("1", action.act(0));
			action.act(2);
		}
		assertEquals("[1=old, 2=gone]", table().toString());
	}
}
