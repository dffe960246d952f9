package oz.framework.cp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.ozz.OzzDocument;
import com.ralreto.ozz.impl.OzzReaderIndexed4;

import oz.dm.Parameter;
import oz.dm.hc.HCAbstractDataModule;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.hc.HCDataSetFactory;
import oz.dm.hc.HCRTDataSet;
import oz.dm.hc.HCRTSetList;
import oz.dm.hc.HCSetList;
import oz.dm.hc.HCSetListFactory;
import oz.dm.intermediate.IDataModule;
import oz.framework.api.Module;
import oz.framework.api.Viewer;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.mail.MailManager;
import oz.framework.mail.MailSender;
import oz.scheduler.main.TinySmtpServer;
import oz.server.OZServer;
import oz.server.TestServer;
import oz.util.OZAttributeList;
import oz.util.SortProperties;

/**
 * The client APIs and their facades against the server's local modes, started as their
 * users start them: "OZServer -DoBareStandAlone port x tempPath" (the protocol over TCP) and
 * "OZServer -DoBareHttpServer port x tempPath" (over HTTP through BareServlet). Each server's home
 * is a temporary folder holding a repository with a data module (params.odi) and a report using
 * it (rep.ozr).
 */
public class OZFrameworkAPITest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String ODI = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<OZDATAMODULE NAME=\"params\"><OZPARAMETERSTORE NAME=\"params\"><OZPARAMETERSET NAME=\"OZParam\">"
			+ "<PARAMFIELD NAME=\"region\" TYPE=\"12\" VALUE=\"east\" EDITFIELDTYPE=\"0\"/>"
			+ "</OZPARAMETERSET></OZPARAMETERSTORE></OZDATAMODULE>";

	static final String OZR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<OZREPORT NAME=\"rep\"><OZODILIST><OZODIITEM CATEGORY=\"/dm\" GROUP=\"\" NAME=\"params\" ODINAME=\"params\">"
			+ "<OZFORMSET NAME=\"OZParam\" USED=\"true\"/></OZODIITEM></OZODILIST></OZREPORT>";

	static File tcpHome, httpHome;
	static TestServer tcp, http;
	static String url;

	@BeforeClass
	public static void startServers() throws Exception {
		tcpHome = makeHome("tcp");
		httpHome = makeHome("http");
		new File(httpHome, "viewer").mkdirs(); // the install's viewer folder that the HTTP mode serves
		int port = TestServer.freePort();
		tcp = TestServer.launch(tcpHome, port, OZServer.class.getName(),
				"-DoBareStandAlone", String.valueOf(port), "x", tcpHome.getAbsolutePath());
		port = TestServer.freePort();
		http = TestServer.launch(httpHome, port, OZServer.class.getName(),
				"-DoBareHttpServer", String.valueOf(port), "x", httpHome.getAbsolutePath());
		url = "http://127.0.0.1:" + port + "/bareserver";
		assertTrue(tcp.output(), tcp.awaitPort(60000));
		assertTrue(http.output(), http.awaitPort(60000));
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (tcp != null) tcp.close();
		if (http != null) http.close();
	}

	/** A server home: the bare modes read config/ and keep their repository in repository_oztmp/. */
	static File makeHome(String name) throws Exception {
		File home = tmp.newFolder(name);
		File dm = new File(home, "repository_oztmp/dm");
		dm.mkdirs();
		Files.write(new File(dm, "params.odi").toPath(), ODI.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream ozr = new ByteArrayOutputStream();
		OZCommonFileHeader header = new OZCommonFileHeader("OZR");
		header.SetDescriptionText("OZ Report File");
		header.WriteHeader(ozr);
		ozr.write(OZR.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dm, "rep.ozr").toPath(), ozr.toByteArray());
		new File(home, "config").mkdirs();
		Files.write(new File(home, "config/databind.properties").toPath(),
				"ConcurrentFetchSize=4096\n".getBytes(StandardCharsets.UTF_8));
		return home;
	}

	/** The value of field in the first row of the module's data set. */
	static String firstValue(HCDataModule dm, String set, String field) throws Exception {
		HCAbstractDataSet ds = (HCAbstractDataSet) ((HCAbstractDataModule) dm).getDataSets(set)[0];
		ds.first();
		assertTrue(ds.next());
		return ds.getField(field).getString();
	}

	/** A client fetches a data module with its parameters, over TCP and over HTTP. */
	@Test(timeout = 60000)
	public void dataModuleOverTcpAndHttp() throws Exception {
		OZFrameworkAPI api = new OZFrameworkAPI("127.0.0.1", tcp.port, "admin", "admin", false);
		HCDataModule dm = api.getDataModule("params.odi", "/dm",
				new Parameter[] { new Parameter("region", "west") }, true, true, 1, 17);
		assertEquals("west", firstValue(dm, "OZParam", "region"));

		Viewer viewer = new Viewer(url, "admin", "admin");
		dm = viewer.getDataModule("params.odi", "/dm", new Parameter[] { new Parameter("region", "south") }, true, true);
		assertEquals("south", firstValue(dm, "OZParam", "region"));
	}

	/** Requests at the same time over HTTP are all answered: the server logs from several threads at once. */
	@Test(timeout = 60000)
	public void concurrentRequestsAreAnswered() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(6);
		try {
			List<Future<String>> answers = new ArrayList<>();
			for (int i = 0; i < 60; i++) {
				Parameter[] params = { new Parameter("region", "r" + i) };
				answers.add(pool.submit(() -> firstValue(new OZFrameworkAPI(url, "admin", "admin", false)
						.getDataModule("params.odi", "/dm", params, true, true, 1, 17), "OZParam", "region")));
			}
			for (int i = 0; i < answers.size(); i++) assertEquals("r" + i, answers.get(i).get(30, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
		}
	}

	/**
	 * The rows read by an agent thread: a concurrent fetch (16) refilling a module whose set lists
	 * are real-time (the stream's set ids must meet the module's alias ids), and the application
	 * API's per-set fetch (383), whose agent reads what follows the module in the answer, or what
	 * follows the answer in real-time mode.
	 */
	@Test(timeout = 60000)
	public void agentFetchesReturnRows() throws Exception {
		HCDataModule frame = HCDataModuleFactory.GetInstance(2);
		frame.addList(HCSetListFactory.GetInstance(16, "OZParam"));
		OZFrameworkAPI api = new OZFrameworkAPI("127.0.0.1", tcp.port, "admin", "admin", false);
		HCDataModule dm = api.getDataModule("params.odi", "/dm", new Parameter[] { new Parameter("region", "live") },
				false, true, 3, 16, frame);
		assertEquals("live", firstValue(dm, "OZParam", "region"));

		dm = new OZFrameworkAPI("127.0.0.1", tcp.port, "admin", "admin", false).getDataModule("params.odi", "/dm",
				new Parameter[] { new Parameter("region", "west") }, false, true, 2, 17);
		OZFrameworkApplicationAPI app = new OZFrameworkApplicationAPI(url, "admin", "admin", false);
		dm = app.getDataModule("params.odi", "/dm", new Parameter[] { new Parameter("region", "app") }, false, true, 2, 17,
				"OZParam", 0, null, 100, 32, dm);
		assertEquals("app", firstValue(dm, "OZParam", "region"));

		// its real-time fetch (383, mode 16) over HTTP: the agent reads the rows after the answer
		dm = HCDataModuleFactory.GetInstance(2);
		HCRTSetList list = (HCRTSetList) HCSetListFactory.GetInstance(16, "OZParam");
		dm.addList(list);
		((HCAbstractDataModule) dm).AppFetchStart("OZParam", 0); // as FillAllDataSet starts a set
		list.SetState(1);
		list.add(HCDataSetFactory.GetInstance(dm.GetType() + 16));
		app.getDataModule("params.odi", "/dm", new Parameter[] { new Parameter("region", "rt") }, false, true, 2, 16,
				"OZParam", 0, null, 100, 32, dm);
		HCAbstractDataSet ds = list.GetDataSetWithoutCheck(0);
		assertTrue(((HCRTDataSet) ds).IsContainData()); // waits for the first row
		ds.first();
		assertTrue(ds.next());
		assertEquals("rt", ds.getField("region").getString());
	}

	/** A fetch whose master row count no longer meets its details fails, and the next fetch still starts. */
	@Test(timeout = 10000)
	public void failedFetchEndsTheFetch() throws Exception {
		HCAbstractDataModule dm = (HCAbstractDataModule) HCDataModuleFactory.GetInstance(2);
		HCSetList masters = HCSetListFactory.GetInstance(17, "master"), detail = HCSetListFactory.GetInstance(17, "detail");
		detail.SetMasterSetName("master");
		dm.addList(masters);
		dm.addList(detail);
		HCAbstractDataSet master = HCDataSetFactory.GetInstance(dm.GetType() + masters.GetType());
		masters.add(master);
		master.setRowCount(1);
		dm.AppFetchStart("master", 0);
		dm.Finish(); // one detail set per row
		master.setRowCount(2); // fetched again with one more row
		dm.AppFetchStart("master", 0);
		try {
			dm.Finish();
			fail();
		} catch (IOException e) {
		}
		dm.AppFetchStart("master", 0); // waited for ever for the failed fetch to end
	}

	/** Login keeps the server's session for the later requests; logout drops it; a bad password fails. */
	@Test(timeout = 60000)
	public void loginSessionAndLogout() throws Exception {
		OZFrameworkMainServiceAPI api = new OZFrameworkMainServiceAPI("127.0.0.1", tcp.port, "admin", "admin", false);
		String key = "LOGIN: admin:127.0.0.1:" + tcp.port + ":null";
		assertTrue(api.loginToServer());
		LoginInfo login = (LoginInfo) OZAPIChannel.global_OZCPCache.get(key);
		int session = login.m_session;
		assertTrue(session != -1905);
		assertEquals(1, api.getHandlerCount());
		assertEquals(session, login.m_session);
		api.logoutToServer();
		assertNull(OZAPIChannel.global_OZCPCache.get(key));

		try {
			new OZFrameworkMainServiceAPI(url, "admin", "wrong", true);
			fail("login with a wrong password");
		} catch (OZCPException e) {
			assertEquals(10605014, e.getErrorCode());
		}
	}

	/** An exception on the server reaches the client as an OZCPException with its code. */
	@Test(timeout = 60000)
	public void serverErrorCarriesItsCode() throws Exception {
		OZFrameworkAPI[] apis = { new OZFrameworkAPI("127.0.0.1", tcp.port, "admin", "admin", false),
				new OZFrameworkAPI(url, "admin", "admin", false) };
		for (OZFrameworkAPI api : apis) {
			try {
				// the module's parameter is not sent
				api.getDataModule("params.odi", "/dm", new Parameter[0], true, true, 1, 17);
				fail("no parameter value");
			} catch (OZCPException e) {
				assertEquals(10101013, e.getErrorCode());
				assertTrue(e.getMessage(), e.getMessage().contains("region"));
			}
			try {
				api.getDataModule("gone.odi", "/dm", new Parameter[0], true, true, 1, 17);
				fail("no such module");
			} catch (OZCPException e) {
				assertEquals(10606004, e.getErrorCode());
			}
		}
	}

	/** The data bind settings are changed on the server and saved in its config file. */
	@Test(timeout = 60000)
	public void dataBindConfigurationIsSaved() throws Exception {
		OZFrameworkDataBindAPI api = new OZFrameworkDataBindAPI(url, "admin", "admin", false);
		SortProperties p = api.getDataBindConfigration();
		assertEquals("4096", p.getProperty("ConcurrentFetchSize"));
		p.setProperty("ConcurrentFetchSize", "8192");
		api.setDataBindConfiguration(p);
		assertEquals("8192", api.getDataBindConfigration().getProperty("ConcurrentFetchSize"));
		String saved = new String(Files.readAllBytes(new File(httpHome, "config/databind.properties").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("ConcurrentFetchSize=8192"));
	}

	/** Scheduler settings: the server binds the module with the parameters and keeps it as a file. */
	@Test(timeout = 60000)
	public void scheduledDataModuleIsSaved() throws Exception {
		OZFrameworkSchedulerAPI api = new OZFrameworkSchedulerAPI("127.0.0.1", tcp.port, "admin", "admin", false);
		IDataModule dm = api.setSettingScheduledDM(false, "", "/dm", "params.odi",
				new Parameter[] { new Parameter("region", "north") }, "region.sdm");
		assertNotNull(dm.GetDataSetGrp("OZParam"));
		byte[] saved = Files.readAllBytes(new File(tcpHome, "scheduled_data/dm/region.sdm").toPath());
		assertTrue(new String(saved, StandardCharsets.ISO_8859_1).contains("north"));
	}

	/** Mail settings: an alias is added, renamed and removed on the server and kept in its file. */
	@Test(timeout = 60000)
	public void mailAliasesAreKeptOnServer() throws Exception {
		OZFrameworkMailAPI api = new OZFrameworkMailAPI("127.0.0.1", tcp.port, "admin", "admin", false);
		SortProperties p = new SortProperties();
		p.setProperty("SMTPServer", "127.0.0.1");
		p.setProperty("SMTPServerPort", "2525");
		api.addAlias("ops", p);
		assertEquals("2525", api.getAliasConfig("ops").getProperty("SMTPServerPort"));
		api.modifyAlias("ops", "ops2", api.getAliasConfig("ops"));
		assertEquals("[ops2]", java.util.Arrays.toString(api.getMailAliasNames()));
		File file = new File(tcpHome, "config/mail.properties");
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("ops2.SMTPServer=127.0.0.1"));
		api.removeAlias("ops2");
		assertEquals(0, api.getMailAliasNames().length);
		// the local HTTP mode serves the same mail settings
		OZFrameworkMailAPI web = new OZFrameworkMailAPI(url, "admin", "admin", false);
		web.addAlias("web", p);
		assertEquals("2525", web.getAliasConfig("web").getProperty("SMTPServerPort"));
	}

	/** An alias whose recipient list is emptied, name unchanged, no longer sends to the old recipients. */
	@Test(timeout = 60000)
	public void mailAliasWithRemovedRecipientsDropsThem() throws Exception {
		File file = new File(tmp.newFolder("mail"), "mail.properties");
		try (TinySmtpServer smtp = new TinySmtpServer()) {
			Files.write(file.toPath(), ("ops.active=true\nops.SMTPServer=127.0.0.1\nops.SMTPServerPort=" + smtp.port()
					+ "\nops.toSend=old@example.com\n").getBytes(StandardCharsets.UTF_8));
			MailManager mail = new MailManager(file.getPath());
			try {
				OZAttributeList attr = new OZAttributeList();
				attr.put("active", "true");
				attr.put("SMTPServer", "127.0.0.1");
				attr.put("SMTPServerPort", String.valueOf(smtp.port()));
				attr.put("toSend", "");
				mail.updateConfig("ops", "ops", attr);
				// as a script's mail object or the log's mail does: a copy of the alias, with its own recipient
				MailSender m = (MailSender) mail.getSender("ops").clone();
				m.setFromAddress("ops@example.com");
				m.addRecipients(m.TYPE_CC, "boss@example.com");
				m.setSubject("Report");
				m.addBodyText("text", false);
				assertTrue(m.send());
				assertFalse(smtp.messages.get(0), smtp.messages.get(0).contains("old@example.com"));
			} finally {
				mail.reset();
			}
		}
	}

	/** Mail over an alias with SSL on and no SMTP login starts its connection with an SSL handshake. */
	@Test(timeout = 60000)
	public void mailWithSslAndNoLoginIsSentOverSsl() throws Exception {
		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			OZFrameworkMailAPI api = new OZFrameworkMailAPI(url, "admin", "admin", false);
			SortProperties p = new SortProperties();
			p.setProperty("active", "true");
			p.setProperty("SMTPServer", "127.0.0.1");
			p.setProperty("SMTPServerPort", String.valueOf(smtp.getLocalPort()));
			p.setProperty("EnableSSL", "true");
			api.addAlias("ssl", p);
			ExecutorService pool = Executors.newSingleThreadExecutor();
			try {
				Future<Boolean> sent = pool.submit(() -> api.sendSync("ssl", "ops@example.com", "Ops",
						"boss@example.com", null, null, "Report", "text", false, null, null));
				int first;
				try (Socket s = smtp.accept()) {
					s.setSoTimeout(5000);
					try {
						first = s.getInputStream().read();
					} catch (SocketTimeoutException plainClientAwaitsGreeting) {
						first = -1;
					}
				}
				assertEquals("first byte is not an SSL handshake record", 0x16, first);
				sent.get(30, TimeUnit.SECONDS);
			} finally {
				pool.shutdownNow();
				api.removeAlias("ssl");
			}
		}
	}

	/** OZDMaker through the Module facade builds a report bundle: the report and its bound data. */
	@Test(timeout = 60000)
	public void moduleBuildsReportBundle() throws Exception {
		// as the authors' Module.main does: the last flag asks the server for its USL first
		Module module = new Module("127.0.0.1", tcp.port, "admin", "admin", false, true);
		USLInfo usl = (USLInfo) OZAPIChannel.global_OZCPCache.get("USL: 127.0.0.1" + tcp.port + "null");
		assertEquals(0, usl.useUSL); // the local mode runs no USL, so messages go plain (10001)
		module.addParameter("region", "north");
		InputStream ozd = new OZCommonFileHeader("OZD").FetchHeader(module.getOZD("rep.ozr", "/dm"));
		byte[] mark = new byte[7];
		assertEquals(7, ozd.read(mark));
		assertEquals("OZZ", new String(mark, 0, 3, StandardCharsets.US_ASCII));
		OzzReaderIndexed4 reader = new OzzReaderIndexed4();
		reader.SetInputStream(ozd);
		reader.open();
		OzzDocument doc = reader.getOZZFile("");

		assertTrue(new String(doc.getFirstForm(), StandardCharsets.UTF_8).contains("OZODIITEM"));
		OZDataInputStream data = new OZDataInputStream(new ByteArrayInputStream(doc.getFirstData()));
		assertEquals(1, data.readInt());
		assertEquals("params", data.readUTF2());
		byte[] module1 = new byte[data.readInt()];
		data.readFully(module1);
		assertTrue(new String(module1, StandardCharsets.ISO_8859_1).contains("north"));
	}

	/** saveOZD takes a bare file name, which lands in the working directory. */
	@Test(timeout = 60000)
	public void moduleSavesOzdToBareFileName() throws Exception {
		Module module = new Module("127.0.0.1", tcp.port, "admin", "admin", false);
		module.addParameter("region", "north");
		File saved = new File("rep-" + System.nanoTime() + ".ozd");
		try {
			module.saveOZD(saved.getName(), "rep.ozr", "/dm");
			assertTrue(saved.length() > 0);
		} finally {
			saved.delete();
		}
	}
}
