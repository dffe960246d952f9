package oz.framework.cp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialClob;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.dm.ResultSetBroker;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.XMLResultSet;
import oz.dm.meta.xmldtd.DataSetWindow;
import oz.dm.meta.xmldtd.DataSetWindowGrp;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.db.PoolManager;
import oz.framework.db.StoredPoolManager;
import oz.framework.ws.CsvDataExporter;
import oz.framework.ws.DataModuleXmlWriter;
import oz.server.ResourceManager;
import oz.server.TestServer;

/**
 * A client's data module request (type 380) through the server's MessageHandler: the .odi is read
 * from the repository, its JDBC sets run on MariaDB through the pool "dm" with the client's
 * parameters, a detail query takes the master's calculated field, the CSV set reads a file, a user
 * data store gives rows, the user-defined logger is told, and the response is read back to rows as
 * the client does.
 */
public class FrameworkRequestDataModuleTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ResourceManager rm;
	static File csv;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.sql("DROP TABLE IF EXISTS dm_item", "CREATE TABLE dm_item (id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(10,2))",
				"INSERT INTO dm_item VALUES (1, 'pen', 1.50), (2, 'book', 12.00), (3, 'lamp', 30.25)");
		csv = tmp.newFile("codes.csv");
		Files.write(csv.toPath(), "code,label\nA,alpha\nB,beta\n".getBytes(StandardCharsets.UTF_8));
		rm = DataServer.start(tmp.newFolder("home"));
	}

	@AfterClass
	public static void stop() throws Exception {
		DataServer.stop();
		TestServer.sql("DROP TABLE IF EXISTS dm_item");
	}

	private static FrameworkRequestDataModuleCM request(String item, String minId) {
		FrameworkRequestDataModuleCM req = new FrameworkRequestDataModuleCM();
		req.setType(380);
		req.setItemName(item);
		req.setItemType(10000);
		req.setCategoryName("/dm");
		req.setParameters(new Parameter[] { new Parameter("minId", minId), new Parameter("csvFile", csv.getAbsolutePath()) });
		req.setCompress(false);
		req.setForceRefresh(true);
		req.setDmType(1);
		req.setFetchMode(17);
		req.setInvalidDataSetList(new String[] { "dacitem" });
		req.setMaxRows(new MaxRowsOfSet[0]);
		req.setCachedDMType(32);
		return req;
	}

	/** The module bound by a data module request, converted as the viewer receives it. */
	private static HCDataModule bind(String item, String minId) throws Exception {
		OZCPResponseAbstract res = DataServer.call(rm, request(item, minId));
		assertTrue(res.toString(), res instanceof FrameworkResponseDataModule);
		HCDataModule hc = HCDataModuleFactory.GetInstance(1);
		new ConvertI2HC(((FrameworkResponseDataModule) res).getDataModule(), hc).Transe();
		hc.InitBatchReportStream(((FrameworkResponseDataModule) res).getDataModule());
		return hc;
	}

	/** Writes the .odi item of that name: the OZParam set with minId, then the given stores. */
	private static String module(String name, String stores) throws Exception {
		Files.write(new File(tmp.getRoot(), "home/repo/dm/" + name + ".odi").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OZDATAMODULE NAME=\""
				+ name + "\"><OZPARAMETERSTORE NAME=\"params\"><OZPARAMETERSET NAME=\"OZParam\"><PARAMFIELD NAME=\"minId\" TYPE=\"12\" VALUE=\"1\"/>"
				+ "</OZPARAMETERSET></OZPARAMETERSTORE>" + stores + "</OZDATAMODULE>").getBytes(StandardCharsets.UTF_8));
		return name + ".odi";
	}

	/** Every row of every data set of that name, as "field=value" joined by spaces. */
	private static List<String> rows(HCDataModule dm, String set) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (HCDataSet ds : dm.getDataSets(set)) {
			ResultSet rs = ds.getResultSet();
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i > 1 ? " " : "").append(rs.getMetaData().getColumnName(i)).append('=').append(rs.getString(i));
				rows.add(b.toString());
			}
		}
		return rows;
	}

	@Test
	public void bindsJdbcAndCsvSetsWithParameterAndCalculatedField() throws Exception {
		OZCPResponseAbstract res = DataServer.call(rm, request("dm_items.odi", "2"));
		assertTrue(res.toString(), res instanceof FrameworkResponseDataModule);

		IDataModule dm = ((FrameworkResponseDataModule) res).getDataModule();
		HCDataModule hc = HCDataModuleFactory.GetInstance(1);
		new ConvertI2HC(dm, hc).Transe();
		hc.InitBatchReportStream(dm);

		assertEquals("[id=2 name=book price=12.00 total=GETDATA(item, price) * 2, "
				+ "id=3 name=lamp price=30.25 total=GETDATA(item, price) * 2]", rows(hc, "item").toString());
		// the detail query got the master's calculated field, evaluated on the server per row
		assertEquals("[total=24.0, total=60.5]", rows(hc, "doubled").toString());
		assertEquals("[code=A label=alpha, code=B label=beta]", rows(hc, "codes").toString());
		assertEquals("[word=red, word=green, word=2]", rows(hc, "words").toString());
		// the user-defined logger was told of the queries
		assertTrue(DmUserCode.traced.toString(), DmUserCode.traced.contains("item: SELECT id, name, price FROM dm_item WHERE id >= 2 ORDER BY id"));
		assertTrue(DmUserCode.traced.toString(), DmUserCode.traced.contains("red green 2"));
		assertEquals("[minId=2 csvFile=" + csv.getAbsolutePath() + "]", rows(hc, "OZParam").toString());
		assertNull(hc.getDataSets("dacitem"));
	}

	/** A DB store of the older form is named after its vendor (dbconfig.xml) instead of OZDBSTORE. */
	@Test
	public void vendorNamedDbStoreBinds() throws Exception {
		HCDataModule hc = bind(module("dm_vendor", "<MARIADB NAME=\"db\" PASSWORD=\"\" USEALIAS=\"true\" POOLALIAS=\"dm\" ENCODECHARSET=\"\" DECODECHARSET=\"\">"
				+ "<OZQUERY NAME=\"item\">SELECT name FROM dm_item WHERE id = #OZParam.minId#<DATAFIELD NAME=\"name\" TYPE=\"12\"/>"
				+ "</OZQUERY></MARIADB>"), "3");
		assertEquals("[name=lamp]", rows(hc, "item").toString());
	}

	/** A field whose name matches no column label is read from the column at its own position, the last one too. */
	@Test
	public void unmatchedFieldReadsLastColumnByPosition() throws Exception {
		HCDataModule hc = bind(module("dm_bypos", "<OZDBSTORE NAME=\"db\" VENDOR=\"MARIADB\" USERNAME=\"\" PASSWORD=\"\" USEALIAS=\"true\" POOLALIAS=\"dm\" ENCODECHARSET=\"\" DECODECHARSET=\"\">"
				+ "<OZQUERY NAME=\"item\">SELECT id, name AS title FROM dm_item WHERE id = #OZParam.minId#<DATAFIELD NAME=\"id\" TYPE=\"4\"/>"
				+ "<DATAFIELD NAME=\"name\" TYPE=\"12\"/></OZQUERY></OZDBSTORE>"), "3");
		assertEquals("[id=3 name=lamp]", rows(hc, "item").toString());
	}

	/**
	 * One XML writer, and one CSV exporter, writes two modules bound alike the same, also when they
	 * send no parameter set.
	 */
	@Test
	public void writersWriteTwoModulesInTurn() throws Exception {
		byte[] odi = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OZDATAMODULE NAME=\"dm_noparam\"><OZPARAMETERSTORE NAME=\"params\">"
				+ "<OZPARAMETERSET NAME=\"OZParam\"/></OZPARAMETERSTORE><OZDBSTORE NAME=\"db\" VENDOR=\"MARIADB\" USERNAME=\"\" PASSWORD=\"\" USEALIAS=\"true\" "
				+ "POOLALIAS=\"dm\" ENCODECHARSET=\"\" DECODECHARSET=\"\"><OZQUERY NAME=\"item\">SELECT name FROM dm_item ORDER BY id"
				+ "<DATAFIELD NAME=\"name\" TYPE=\"12\"/></OZQUERY></OZDBSTORE></OZDATAMODULE>").getBytes(StandardCharsets.UTF_8);
		HttpServletRequest get = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> null);
		DataModuleXmlWriter xml = new DataModuleXmlWriter();
		CsvDataExporter csv = new CsvDataExporter();
		List<String> written = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			OZDataModule module = DataModuleLoaderFactory.getLoader(null).getDataModule(new ByteArrayInputStream(odi), false);
			module.setServiceType("XML");
			IDataModule dm = module.getBCDataModule(new StoredPoolManager(PoolManager.getInstance(null, null)), new Parameter[0], new String[] { "OZParam" });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (i < 2)
				xml.writeDataModule(out, dm);
			else
				csv.export(out, dm, get, "guest");
			written.add(out.toString("UTF-8"));
		}
		assertTrue(written.get(0), written.get(0).contains("<COL>pen</COL>"));
		assertEquals(written.get(0), written.get(1));
		assertEquals("pen\nbook\nlamp", written.get(2).trim());
		assertEquals(written.get(2), written.get(3));
	}

	/** An HTTP source with URLENCODE encodes its query's values, not the whole address. */
	@Test
	public void httpCsvSetEncodesItsQuery() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] b = ("code,label\nq," + ex.getRequestURI().getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			HCDataModule hc = bind(module("dm_http", "<OZHTTPSTORE NAME=\"web\"><OZCSVSET NAME=\"web\" FIELDDELIMETER=\",\">"
					+ "<OZHTTPSTATEMENT URLENCODE=\"true\" URL=\"http://127.0.0.1:" + http.getAddress().getPort() + "/c.csv?who=#OZParam.minId# x\"/>"
					+ "<DATAFIELD NAME=\"code\" TYPE=\"12\"/><DATAFIELD NAME=\"label\" TYPE=\"12\"/></OZCSVSET></OZHTTPSTORE>"), "2");
			assertEquals("[code=q label=who=2+x]", rows(hc, "web").toString());
		} finally {
			http.stop(0);
		}
	}

	/** An XPath store read by DOM4J finds a relative XMLURL under the server's home, as one read by Xerces does. */
	@Test
	public void dom4jXPathStoreReadsRelativeUrlFromHome() throws Exception {
		File data = new File(tmp.getRoot(), "home/xdata");
		data.mkdirs();
		Files.write(new File(data, "codes.xml").toPath(), "<codes><row><code>A</code></row><row><code>B</code></row></codes>".getBytes(StandardCharsets.UTF_8));
		HCDataModule hc = bind(module("dm_xpath", "<OZXMLSTORE NAME=\"xml\" XMLURL=\"xdata/codes.xml\" XMLPARSER=\"DOM4J\">"
				+ "<OZXMLEXSET NAME=\"codes\" BASEXPATH=\"/codes/row\"><XMLEXFIELD NAME=\"code\" TYPE=\"12\" XPATH=\"code\" TYPENAME=\"string\"/>"
				+ "</OZXMLEXSET></OZXMLSTORE>"), "1");
		assertEquals("[code=A, code=B]", rows(hc, "codes").toString());
	}

	/** A DTD store with no design-time XML URL or DTD path binds from its XML URL. */
	@Test
	public void dtdStoreWithoutDesignTimeUrlBinds() throws Exception {
		File xml = tmp.newFile("dtdcodes.xml");
		Files.write(xml.toPath(), "<codes><row><code>A</code></row><row><code>B</code></row></codes>".getBytes(StandardCharsets.UTF_8));
		HCDataModule hc = bind(module("dm_dtd", "<OZDTDSTORE NAME=\"dtd\" XMLURL=\"" + xml.getAbsolutePath() + "\" DTDPATH=\"codes.dtd\">"
				+ "<OZDTDSET NAME=\"codes\" MASTERSET=\"\"><OZDTDFIELD NAME=\"code\" TYPE=\"12\" TYPENAME=\"string\" FIELDUNIQUENAME=\"/codes/row/code\" NODETYPE=\"1\" DEPTH=\"3\"/>"
				+ "</OZDTDSET></OZDTDSTORE>"), "1");
		assertEquals("[code=A, code=B]", rows(hc, "codes").toString());
	}

	/** A DTD store's window keeps its master's detail list in step with its master name. */
	@Test
	public void dataSetWindowKeepsMasterLinks() throws Exception {
		DataSetWindowGrp grp = new DataSetWindowGrp();
		DataSetWindow m1 = new DataSetWindow(grp), m2 = new DataSetWindow(grp), d = new DataSetWindow(grp);
		m1.SetName("m1");
		m2.SetName("m2");
		d.SetName("d");
		grp.Add(m1);
		grp.Add(m2);
		grp.Add(d);
		assertTrue(d.SetMasterSetName("m1"));
		// a master that does not exist is refused and the old link stays
		assertFalse(d.SetMasterSetName("none"));
		assertEquals("m1", d.GetMasterSetName());
		assertEquals("[d]", m1.dswNames.toString());
		// a link restored from its saved names, each side its own string, is moved as well
		d.SetMasterSetName("");
		d.SetOnlyMasterSetName("m2");
		m2.SetChildName(new String("d"));
		assertTrue(d.SetMasterSetName("m1"));
		assertEquals("[]", m2.dswNames.toString());
	}

	/** A CLOB cell longer than 65535 bytes is written whole, in the form the string field reads back. */
	@Test
	public void resultSetBrokerWritesLongClob() throws Exception {
		String text = new String(new char[70000]).replace('\0', 'x');
		ResultSetMetaData md = (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResultSetMetaData.class },
				(p, m, a) -> m.getName().equals("getColumnCount") ? (Object) 1 : m.getName().equals("getColumnType") ? (Object) Types.CLOB : "memo");
		boolean[] read = { false }; // one row: next() gives true, then false
		ResultSet rs = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResultSet.class },
				(p, m, a) -> m.getName().equals("getMetaData") ? md : m.getName().equals("next") ? (Object) (read[0] = !read[0])
						: m.getName().equals("getClob") ? new SerialClob(text.toCharArray()) : (Object) false);
		ResultSetBroker broker = new ResultSetBroker();
		broker.write(rs, 0);
		byte[] all = broker.GetByteArray();
		OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(all, all.length - 5 - text.length(), 5 + text.length()));
		assertFalse(in.readBoolean());
		assertEquals(text, in.readUTF2());
	}

	/** An XML set's rows can be read again from the first after first(). */
	@Test
	public void xmlSetFirstRewindsToTheFirstRecord() throws Exception {
		XMLResultSet rs = new XMLResultSet("codes");
		rs.setDatasetNodeName("codes");
		rs.setRecordNodeName("row");
		rs.parse(new BufferedInputStream(new ByteArrayInputStream(
				"<codes><row><code>A</code></row><row><code>B</code></row></codes>".getBytes(StandardCharsets.UTF_8))));
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertEquals("B", rs.getString("code"));
		assertFalse(rs.next());
		assertTrue(rs.first());
		assertTrue(rs.next());
		assertEquals("A", rs.getString("code"));
	}

	@Test
	public void bindFailuresComeBackAsExceptionMessages() throws Exception {
		OZCPResponseAbstract badSql = DataServer.call(rm, request("dm_items.odi", "'x"));
		assertTrue(badSql instanceof OZCPExceptionMessage);
		assertEquals(badSql.toString(), 10102007, ((OZCPExceptionMessage) badSql).getCode());

		FrameworkRequestDataModuleCM noFile = request("dm_items.odi", "1");
		noFile.setParameters(new Parameter[] { new Parameter("minId", "1"), new Parameter("csvFile", csv.getAbsolutePath() + ".gone") });
		OZCPResponseAbstract missing = DataServer.call(rm, noFile);
		assertTrue(missing instanceof OZCPExceptionMessage);
		assertEquals(missing.toString(), 10101011, ((OZCPExceptionMessage) missing).getCode());
	}
}
