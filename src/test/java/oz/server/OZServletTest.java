package oz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;
import oz.framework.cp.client.OZServletAPIImpl;
import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.framework.scheduler.SvgViewerHandler;
import oz.server.stress.OZStressServlet;
import oz.system2.LicenseChecker;
import oz.util.Security;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.XmlPropertiesReader;

/**
 * OZServlet in embedded Jetty with a server home in a temporary folder: the data module
 * ds/ds_items.odi on the local-file repository, its connection pool "svt" on the test database.
 * The servlet's init checks the licence first and no licence ships, so the servlet here is set up
 * the way init goes on past that check.
 */
public class OZServletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Server jetty;
	static String base;
	static String stressUrl;

	/** OZServlet whose init does what OZServlet.init does once the licence is accepted. */
	public static class StartedServlet extends OZServlet {
		private ServletConfig config;

		@Override
		public void init(ServletConfig c) throws ServletException {
			config = c;
			try {
				// configureFramework, but the licence check
				PathProperties pp = new PathProperties(c.getInitParameter(OZSERVER_HOME), null);
				setField(this, "pathProperties", pp);
				new MailManager(pp.getOZMailManagerConfigFileName());
				new OZLogManager(pp.getLogConfigureFileName());
				Security.initialize(OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server"), pp.getHomeDir(),
						pp.getSecurityPolicyConfigureFileName());
				ParserFactory.setProperties(XmlPropertiesReader.read(pp.getXMLConfigureFileName()));
				// what an accepted licence for all products with the web service sets
				LicenseManager.useWebService = true;
				LicenseChecker.validated = true;
				ResourceManager.setLicenseType(0, "ALL-PRODUCTS");
				ResourceManager rm = new ResourceManager();
				setField(this, "resourceManager", rm);
				rm.initialize();
				// startFramework and init
				rm.loadingFramework();
				rm.setService(this);
				setField(this, "protocolHandler", new MessageHandler(rm));
				setField(this, "webServiceHandler", new SoapRequestHandler());
				setField(this, "viewerHandler", new SvgViewerHandler());
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}

		@Override
		public ServletConfig getServletConfig() {
			return config;
		}

		private void setField(Object o, String name, Object value) throws Exception {
			Field f = OZServlet.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File home = tmp.newFolder("home");
		TestServer.makeHome(home, TestServer.freePort(), "repository.properties", "REPOSITORY_TYPE=NONE\n"
				+ "REPOSITORY_FILE_PATH=%OZ_HOME%/repository_files/\nREPOSITORY_TEMP_DIRECTORY=%OZ_HOME%/temp/\n",
				"db.properties", TestServer.mariadbPool("svt", 3));
		File category = new File(home, "repository_files/ds");
		category.mkdirs();
		try (InputStream in = OZServletTest.class.getResourceAsStream("ds_items.odi")) {
			Files.copy(in, new File(category, "ds_items.odi").toPath());
		}
		Files.write(new File(category, "sales.ozr").toPath(), "form".getBytes());
		TestServer.sql("DROP TABLE IF EXISTS dsvc_item", "CREATE TABLE dsvc_item (id INT PRIMARY KEY, name VARCHAR(20))",
				"INSERT INTO dsvc_item VALUES (1, 'one'), (2, 'two'), (3, 'three')");

		jetty = new Server();
		ServerConnector connector = TestServer.loopback(jetty);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/oz");
		ServletHolder holder = new ServletHolder(StartedServlet.class);
		holder.setInitParameter(OZServlet.OZSERVER_HOME, home.getAbsolutePath());
		holder.setInitOrder(1);
		context.addServlet(holder, "/server/*");
		context.addServlet(OZStressServlet.class, "/OZStressServlet");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/oz/server";
		stressUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/oz/OZStressServlet";
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (jetty != null) jetty.stop(); // the servlet's destroy releases the framework
		} finally {
			LicenseManager.useWebService = false;
			LicenseChecker.validated = false;
			OZLogManager.setBuiltinLoggin(false); // conf/log.properties turned the JVM-wide builtin engine on
			ResourceManager.m_isREPORT = ResourceManager.m_isAPPLICATION = false;
			ResourceManager.m_isREPORT_WEBSERVICE = ResourceManager.m_isAPPLICATION_WEBSERVICE = false;
			TestServer.sql("DROP TABLE IF EXISTS dsvc_item");
		}
	}

	/** Sends a request (body null: GET) and returns the status, the Content-Type and the body. */
	static String[] call(String url, String contentType, String body, String soapAction) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		if (soapAction != null) c.setRequestProperty("SOAPAction", soapAction);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) in.transferTo(b);
		return new String[] { String.valueOf(status), c.getContentType(), b.toString("UTF-8"), c.getHeaderField("Content-Disposition") };
	}

	static String[] get(String url) throws Exception {
		return call(url, null, null, null);
	}

	static String[] form(String url, String form) throws Exception {
		return call(url, "application/x-www-form-urlencoded", form, null);
	}

	static String[] soap(String path, String body) throws Exception {
		return call(base + path, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>", "");
	}

	@Test
	public void binaryProtocolOverHttp() throws Exception {
		OZFrameworkMainServiceAPI api = new OZFrameworkMainServiceAPI(base, "guest", "guest", false);
		// the server counts the request that asks as the one active handler
		assertEquals(1, api.getHandlerCount());
	}

	@Test
	public void infoPageAccountAndAdminLogin() throws Exception {
		String[] r = get(base);
		assertEquals("200", r[0]);
		assertTrue(r[2], r[2].contains("name='createaccount'"));
		r = form(base, "createaccount=true&oz_id=ozadmin&oz_pass1=secret1&oz_pass2=secret1");
		assertTrue(r[2], r[2].contains("OZ Server Security") && r[2].contains(base + "/ODIService?wsdl"));
		// from now on the info page asks for a login
		r = get(base);
		assertTrue(r[2], r[2].contains("name='ozadminlogin'") && !r[2].contains("Invalid user name"));
		r = form(base, "ozadminlogin=true&oz_id=ozadmin&oz_pass=secret1");
		assertTrue(r[2], r[2].contains("<li>requestDataModule<li>requestDAC<li>requestDAC2"));
		r = form(base, "ozadminlogin=true&oz_id=ozadmin&oz_pass=wrong1");
		assertTrue(r[2], r[2].contains("alert('Invalid user name or password.") && !r[2].contains("OZ Server Security"));
	}

	/** The in-servlet client path (OZServletAPIImpl) hands on the server's error code. */
	@Test
	public void inServletClientKeepsErrorCode() throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		try {
			new OZServletAPIImpl("guest", "guest", ResourceManager.getInstance()).getDirectItem("none.odi", 10000, "/ds", null, request);
			fail();
		} catch (OZCPException e) {
			assertEquals(e.getMessage(), 10606004, e.getErrorCode()); // the item is not found
		}
	}

	@Test
	public void wsdl() throws Exception {
		String[] r = get(base + "/ODIService?wsdl");
		assertEquals("200", r[0]);
		assertTrue(r[1], r[1].startsWith("text/xml"));
		assertTrue(r[2], r[2].contains("<wsdl:definitions") && r[2].contains("name='requestDataModule'"));
	}

	@Test
	public void dataServiceInEachFormat() throws Exception {
		String odi = "ozds.enable=true&ozds.odifullpath=/ds/ds_items.odi";
		String[] r = get(base + "?" + odi + "&ozds.format=CSV&minid=1");
		assertEquals("200", r[0]);
		assertEquals("2,two\n3,three", r[2].trim());
		r = form(base, odi + "&ozds.format=JSON&minid=2");
		assertTrue(r[1], r[1].startsWith("application/json"));
		assertEquals("{\"items\":[{\"id\":3,\"name\":\"three\"}]}", r[2].replaceAll("\\s", ""));
		// without the parameter the module's default (0) applies
		r = form(base, odi + "&ozds.format=XML");
		assertTrue(r[2], r[2].contains("<DATASET NAME=\"items\">") && r[2].contains("<name TYPE=\"VARCHAR\">one</name>")
				&& r[2].contains("<id TYPE=\"INTEGER\">3</id>"));
	}

	@Test
	public void dataServiceRefusesWhatItDoesNotServe() throws Exception {
		// an unknown format or a path that is no data module is refused, not taken for another request
		String[] r = get(base + "?ozds.enable=true&ozds.format=PDF&ozds.odifullpath=/ds/ds_items.odi");
		assertEquals("500", r[0]);
		assertTrue(r[2], r[2].contains("OZ Dataservice is not supported."));
		r = get(base + "?ozds.enable=true&ozds.format=CSV&ozds.odifullpath=/ds/sales.ozr");
		assertEquals("500", r[0]);
		assertTrue(r[2], r[2].contains("OZ Dataservice is not supported."));
		// a module that is not in the repository
		r = get(base + "?ozds.enable=true&ozds.format=CSV&ozds.odifullpath=/ds/none.odi");
		assertEquals("500", r[0]);
	}

	@Test
	public void soapDataModuleAndDataAction() throws Exception {
		String[] r = soap("/ODIService", "<requestDataModule xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\">"
				+ "<ODINAME>ds_items.odi</ODINAME><CATEGORY>/ds</CATEGORY><FETCHUNIT>PER_DATAMODULE</FETCHUNIT>"
				+ "<OZPARAMS><PARAM><NAME>minid</NAME><TYPE>INTEGER</TYPE><VALUE>2</VALUE></PARAM></OZPARAMS>"
				+ "</OZDATA></requestDataModule>");
		assertEquals("200", r[0]);
		String rows = r[2].replaceAll("\\s", "");
		assertTrue(r[2], rows.contains("responseDataModule>") && rows.contains("<RECORDS><RECORD><COLS><COL>3</COL><COL>three</COL></COLS><DETAILS/></RECORD></RECORDS>"));
		try {
			r = soap("/ODIService", "<requestDAC xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\">"
					+ "<ODINAME>ds_items.odi</ODINAME><CATEGORY>/ds</CATEGORY><OZDATAACTIONS><OZDATAACTION>"
					+ "<SETNAME>items</SETNAME><TYPE>Insert</TYPE><SOURCE><FIELD><NAME>id</NAME><TYPE>INTEGER</TYPE><VALUE>40</VALUE></FIELD>"
					+ "<FIELD><NAME>name</NAME><TYPE>VARCHAR</TYPE><VALUE>forty</VALUE></FIELD></SOURCE><DESTINATION/>"
					+ "</OZDATAACTION></OZDATAACTIONS></OZDATA></requestDAC>");
			assertTrue(r[2], r[2].contains("responseDAC>") && r[2].contains("<MESSAGE>1</MESSAGE>"));
			try (Connection c = TestServer.mariadb();
					ResultSet rs = c.createStatement().executeQuery("SELECT name FROM dsvc_item WHERE id = 40")) {
				assertTrue(rs.next());
				assertEquals("forty", rs.getString(1));
			}
			// requestDAC2 with an indented envelope: the two actions, then the module's data
			r = soap("/ODIService", "<requestDAC2 xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\"><ODINAME>ds_items.odi</ODINAME>"
					+ "<CATEGORY>/ds</CATEGORY><OZPARAMS><PARAM><NAME>minid</NAME><VALUE>39</VALUE></PARAM></OZPARAMS><OZDATAACTIONS>\n  "
					+ "<OZDATAACTION><SETNAME>items</SETNAME><TYPE>Insert</TYPE><SOURCE><FIELD><NAME>id</NAME><TYPE>INTEGER</TYPE><VALUE>41</VALUE>"
					+ "</FIELD><FIELD><NAME>name</NAME><TYPE>VARCHAR</TYPE><VALUE>fortyone</VALUE></FIELD></SOURCE><DESTINATION/>"
					+ "</OZDATAACTION>\n  <OZDATAACTION><SETNAME>items</SETNAME><TYPE>Insert</TYPE><SOURCE><FIELD><NAME>id</NAME>"
					+ "<TYPE>INTEGER</TYPE><VALUE>42</VALUE></FIELD><FIELD><NAME>name</NAME><TYPE>VARCHAR</TYPE><VALUE>fortytwo</VALUE>"
					+ "</FIELD></SOURCE><DESTINATION/></OZDATAACTION>\n</OZDATAACTIONS></OZDATA></requestDAC2>");
			assertTrue(r[2], r[2].replaceAll("\\s", "").contains("<RECORDS><RECORD><COLS><COL>40</COL><COL>forty</COL></COLS><DETAILS/>"
					+ "</RECORD><RECORD><COLS><COL>41</COL><COL>fortyone</COL></COLS><DETAILS/></RECORD>"
					+ "<RECORD><COLS><COL>42</COL><COL>fortytwo</COL></COLS><DETAILS/></RECORD></RECORDS>"));
		} finally {
			TestServer.sql("DELETE FROM dsvc_item WHERE id IN (40, 41, 42)");
		}
		// only /ODIService is served
		r = soap("/OtherService", "<requestDataModule><OZDATA/></requestDataModule>");
		assertTrue(r[2], r[2].contains("Fault") && r[2].contains("Not supported service."));
	}

	@Test
	public void soapDataActionFromIndentedXml() throws Exception {
		try {
			String[] r = soap("/ODIService", "<requestDAC xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\">"
					+ "<ODINAME>ds_items.odi</ODINAME><CATEGORY>/ds</CATEGORY><OZDATAACTIONS><OZDATAACTION>"
					+ "<SETNAME>items</SETNAME><TYPE>Insert</TYPE><SOURCE>\n  <FIELD><NAME>id</NAME><TYPE>INTEGER</TYPE><VALUE>50</VALUE></FIELD>\n  "
					+ "<FIELD><NAME>name</NAME><TYPE>VARCHAR</TYPE><VALUE>fifty</VALUE></FIELD>\n</SOURCE><DESTINATION>\n</DESTINATION>"
					+ "</OZDATAACTION></OZDATAACTIONS></OZDATA></requestDAC>");
			assertTrue(r[2], r[2].contains("responseDAC>") && r[2].contains("<MESSAGE>1</MESSAGE>"));
			try (Connection c = TestServer.mariadb();
					ResultSet rs = c.createStatement().executeQuery("SELECT name FROM dsvc_item WHERE id = 50")) {
				assertTrue(rs.next());
				assertEquals("fifty", rs.getString(1));
			}
		} finally {
			TestServer.sql("DELETE FROM dsvc_item WHERE id = 50");
		}
	}

	@Test
	public void soapDataActionExFromIndentedXml() throws Exception {
		try {
			String[] r = soap("/ODIService", "<requestDAC2 xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\"><ODINAME>ds_items.odi</ODINAME>"
					+ "<CATEGORY>/ds</CATEGORY><OZPARAMS>\n  <PARAM><NAME>minid</NAME><VALUE>50</VALUE></PARAM>\n</OZPARAMS><OZDATAACTIONS>"
					+ "<OZDATAACTION><SETNAME>items</SETNAME><TYPE>Insert</TYPE><SOURCE>\n  <FIELD><NAME>id</NAME><TYPE>INTEGER</TYPE>"
					+ "<VALUE>51</VALUE></FIELD>\n  <FIELD><NAME>name</NAME><TYPE>VARCHAR</TYPE><VALUE>fiftyone</VALUE></FIELD>\n</SOURCE>"
					+ "<DESTINATION>\n</DESTINATION></OZDATAACTION></OZDATAACTIONS></OZDATA></requestDAC2>");
			assertTrue(r[2], r[2].replaceAll("\\s", "").contains("<RECORDS><RECORD><COLS><COL>51</COL><COL>fiftyone</COL></COLS>"
					+ "<DETAILS/></RECORD></RECORDS>"));
		} finally {
			TestServer.sql("DELETE FROM dsvc_item WHERE id = 51");
		}
	}

	@Test
	public void soapDataModuleFromIndentedXml() throws Exception {
		String[] r = soap("/ODIService", "<requestDataModule xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\">"
				+ "<ODINAME>ds_items.odi</ODINAME><CATEGORY>/ds</CATEGORY><FETCHUNIT>PER_DATAMODULE</FETCHUNIT>"
				+ "<OZPARAMS>\n  <PARAM><NAME>minid</NAME><TYPE>INTEGER</TYPE><VALUE>2</VALUE></PARAM>\n</OZPARAMS>"
				+ "</OZDATA></requestDataModule>");
		assertTrue(r[2], r[2].replaceAll("\\s", "").contains("<RECORDS><RECORD><COLS><COL>3</COL><COL>three</COL></COLS><DETAILS/></RECORD></RECORDS>"));
	}

	@Test
	public void soapHeaderAttributesFromIndentedXml() throws Exception {
		String[] r = call(base + "/ODIService", "text/xml; charset=utf-8", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header><OZHEADER><OZATTRIBUTE>\n  <ATTR><NAME>a</NAME><VALUE>1</VALUE></ATTR>\n</OZATTRIBUTE></OZHEADER></soapenv:Header>"
				+ "<soapenv:Body><requestDataModule xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\"><ODINAME>ds_items.odi</ODINAME>"
				+ "<CATEGORY>/ds</CATEGORY><FETCHUNIT>PER_DATAMODULE</FETCHUNIT><OZPARAMS><PARAM><NAME>minid</NAME><TYPE>INTEGER</TYPE>"
				+ "<VALUE>2</VALUE></PARAM></OZPARAMS></OZDATA></requestDataModule></soapenv:Body></soapenv:Envelope>", "");
		assertTrue(r[2], r[2].replaceAll("\\s", "").contains("<RECORDS><RECORD><COLS><COL>3</COL>"));
	}

	@Test
	public void exportAndPrintThroughTheReportEngine() throws Exception {
		String docs = "doc.cnt=1&ozd1=" + URLEncoder.encode(Base64.getEncoder().encodeToString("ozd".getBytes()), "UTF-8")
				+ "&param1=" + URLEncoder.encode("[\"connection.reportname\",\"sales.ozr\",\"export.format\",\"pdf\",\"export.filename\",\"r1.pdf\"]", "UTF-8");
		String[] r = get(base + "?requestServerExport=true&" + docs);
		assertEquals("200", r[0]);
		assertEquals("application/pdf", r[1]);
		assertEquals("attachment; filename=r1.pdf;", r[3]);
		assertTrue(r[2], r[2].startsWith("%PDF-") && r[2].contains("(connection.reportname=sales.ozr)")
				&& r[2].contains("(connection.openfile=data:application/octet-stream;base64,b3pk)"));
		r = form(base + "?requestServerPrint=true", docs);
		assertEquals("200", r[0]);
		assertEquals("inline; filename=r1.pdf;", r[3]);
		assertTrue(r[2], r[2].startsWith("%PDF-") && r[2].contains("(html5svgviewer.command=pdf_print)"));
		// the documents' count must be given
		r = get(base + "?requestServerExport=true&ozd1=x&param1=[]");
		assertEquals("500", r[0]);
		assertTrue(r[2], r[2].contains("doc.cnt&quot; parameter not found."));
	}

	@Test
	public void loadTesters() throws Exception {
		File config = tmp.newFile("stress.properties");
		Files.write(config.toPath(), ("server.url=" + base + "\nuser=guest\npass=guest\nrepository.category=/ds\n"
				+ "report.names=sales.ozr\nodi.names=ds_items.odi\nthread.count=2\nresult.filename="
				+ new File(tmp.getRoot(), "stress.txt").getAbsolutePath().replace('\\', '/') + "\n").getBytes());
		String[] r = get(stressUrl + "?url=" + URLEncoder.encode(config.getAbsolutePath(), "UTF-8"));
		assertEquals("200", r[0]);
		assertTrue(r[2], r[2].contains("form file fetch success ratio   : <font color=blue>2/2 [100.0%]")
				&& r[2].contains("data module fetch success ratio : <font color=blue>2/2 [100.0%]"));

		String out = TestServer.run(tmp.newFolder(), 60000, "oz.server.stress.StressTester", config.getAbsolutePath());
		String result = new String(Files.readAllBytes(new File(tmp.getRoot(), "stress.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(out + result, result.contains("form file fetch success ratio   : 2/2 [100.0%]")
				&& result.contains("data module fetch success ratio : 2/2 [100.0%]"));
		assertFalse(result, result.contains(" / null / "));

		// the servlet writes its configuration back to the file: one naming the server by ip and
		// port alone must still name no URL, or the next run would connect to the URL "null"
		File byIp = tmp.newFile("stress-ip.properties");
		Files.write(byIp.toPath(), ("server.ip=127.0.0.1\nserver.port=" + TestServer.freePort()
				+ "\nrepository.category=/ds\nreport.names=sales.ozr\nodi.names=ds_items.odi\nthread.count=1\n").getBytes());
		assertEquals("200", get(stressUrl + "?url=" + URLEncoder.encode(byIp.getAbsolutePath(), "UTF-8"))[0]);
		Properties written = new Properties();
		try (InputStream in = Files.newInputStream(byIp.toPath())) {
			written.load(in);
		}
		assertEquals("", written.getProperty("server.url"));
		assertEquals("127.0.0.1", written.getProperty("server.ip"));
	}
}
