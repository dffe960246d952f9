package oz.script.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.OZBindException;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.framework.cp.OZCPException;
import oz.server.TestServer;

/**
 * JavaScript events of a data module (Rhino): the module's script module compiles the events when
 * the .odi is loaded and runs one the way the DAC request does; the script queries the database
 * through the builtin OZDBConnection object (from the server's connection pool and directly), and
 * the server's repository through the builtin OZRepository object.
 */
public class JavaScriptEventTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.startResources(tmp.newFolder("home"), "db.properties", TestServer.mariadbPool("script", 2));
		TestServer.sql("DROP TABLE IF EXISTS script_js", "CREATE TABLE script_js (id INT, name VARCHAR(20))",
				"INSERT INTO script_js VALUES (1, 'one'), (2, 'two')");
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			TestServer.sql("DROP TABLE IF EXISTS script_js");
		} finally {
			TestServer.stopResources();
		}
	}

	static OZDataModule load(String eventText) throws Exception {
		return load(eventText, false);
	}

	static OZDataModule load(String eventText, boolean ignoreErrors) throws Exception {
		String odi = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><OZDATAMODULE NAME=\"dm\" IGNORESCRIPTERROR=\"" + ignoreErrors + "\">"
				+ "<OZSCRIPTEVENT NAME=\"OnPreDataAction\" EVENTID=\"1004\"><![CDATA[" + eventText + "]]></OZSCRIPTEVENT>"
				+ "</OZDATAMODULE>";
		return DataModuleLoaderFactory.getLoader(null).getDataModule(new ByteArrayInputStream(odi.getBytes("UTF-8")), false);
	}

	/** Runs the module's event 1004 as the DAC request does and gives its result. */
	static Object run(String eventText) throws Exception {
		OZDataModule dm = load(eventText);
		try {
			dm.getScriptModule().executeScriptEvent(1004, dm.getName(), dm);
			return dm.getScriptModule().getEventResult();
		} finally {
			dm.getScriptModule().release();
		}
	}

	@Test
	public void eventQueriesDatabaseThroughBuiltinObject() throws Exception {
		assertEquals("two/#|2|/", run("var c = OZCreator.GetBuiltInObject('OZDBConnection');\n"
				+ "c.SetAlias('script');\nc.Connect(true);\n"
				+ "var rs = c.CreateStatement().ExecuteQuery('SELECT name FROM script_js WHERE id = 2');\n"
				+ "var v = rs.Next() ? rs.GetString('name') + '/' + This.OZParamMark : null;\n"
				+ "c.Release();\n"
				// a direct connection made from the vendor of dbconfig.xml and its items
				+ "var d = OZCreator.GetBuiltInObject('OZDBConnection');\nd.SetVendor('mariadb');\n"
				+ "d.AddItemValue('host', '127.0.0.1');\nd.AddItemValue('port', '3306');\nd.AddItemValue('database', 'oztest');\n"
				+ "d.AddItemValue('user', 'oztest');\nd.AddItemValue('password', 'oztest');\nd.Connect(false);\n"
				+ "var ps = d.PrepareStatement('SELECT COUNT(*) FROM script_js WHERE id > ?');\nps.SetParameter(1, 0);\n"
				+ "var rs2 = ps.ExecuteQuery();\nrs2.Next();\nvar n = rs2.GetObject(1);\nd.Release();\n"
				+ "var r = OZCreator.GetBuiltInObject('OZRepository');\n"
				+ "return v + '|' + n + '|' + (r.Login('admin', 'admin') ? r.GetAccessibleTopNodePath() : r.GetLastDetailErrorMessage());"));
	}

	/**
	 * UploadFile adds a new item to a category that already exists and to the root, and checks in
	 * a new version of an item under the root (kept checked out by its first upload).
	 */
	@Test
	public void uploadsIntoTheRootAndExistingCategories() throws Exception {
		File src = tmp.newFile("upload.ozr");
		Files.write(src.toPath(), "form".getBytes("UTF-8"));
		assertEquals("ok|ok|ok|ok|true|true", run("var r = OZCreator.GetBuiltInObject('OZRepository');\nr.Login('admin', 'admin');\nvar o = [];\n"
				+ "var dests = ['/up/a.ozr', '/up/b.ozr', '/top.ozr', '/top.ozr'];\n"
				+ "for (var i = 0; i < dests.length; i++) o.push(r.UploadFile('" + src.getAbsolutePath().replace('\\', '/')
				+ "', dests[i], i == 2, 'c') ? 'ok' : r.GetLastDetailErrorMessage());\n"
				+ "return o.join('|') + '|' + r.IsFileExist('/up/b.ozr') + '|' + r.IsFileExist('/top.ozr');"));
	}

	/** Columns are read by their position, also when two have one name, and by their label. */
	@Test
	public void resultSetReadsColumnsByPositionAndLabel() throws Exception {
		assertEquals("one,two,two,1,1", run("var c = OZCreator.GetBuiltInObject('OZDBConnection');\nc.SetAlias('script');\nc.Connect(true);\n"
				+ "var rs = c.CreateStatement().ExecuteQuery('SELECT a.name, b.name, a.id AS n FROM script_js a JOIN script_js b ON b.id = a.id + 1');\n"
				+ "rs.Next();\nvar v = [rs.GetObject(1), rs.GetObject(2), rs.GetString(2), rs.GetObject(3), rs.GetObject('n')].join();\n"
				+ "c.Release();\nreturn v;"));
	}

	@Test
	public void connectReportsRefusedConnection() throws Exception {
		assertEquals("false", run("var d = OZCreator.GetBuiltInObject('OZDBConnection');\nd.SetVendor('mariadb');\n"
				+ "d.AddItemValue('host', '127.0.0.1');\nd.AddItemValue('port', '3306');\nd.AddItemValue('database', 'oztest');\n"
				+ "d.AddItemValue('user', 'oztest');\nd.AddItemValue('password', 'wrong');\nreturn '' + d.Connect(false);"));
	}

	@Test
	public void scriptErrorsAreReported() throws Exception {
		try {
			load("var a = 1;\nvar x = ;");
			fail();
		} catch (OZBindException e) {
			// the event's text starts on the second line of the module's script
			assertTrue(e.getMessage(), e.getMessage().contains("[L3,"));
		}
		assertEquals("10605030 The user name or the password is wrong.", run("var r = OZCreator.GetBuiltInObject('OZRepository');\n"
				+ "return r.Login('admin', 'wrong') ? 'in' : r.GetLastErrorCode() + ' ' + r.GetErrorMessageByCode(r.GetLastErrorCode());"));
		for (boolean ignore : new boolean[] { false, true }) {
			OZDataModule dm = load("return undefinedName.length;", ignore);
			try {
				dm.getScriptModule().executeScriptEvent(1004, dm.getName(), dm);
				fail();
			} catch (OZJavaScriptException e) {
				assertTrue(ignore);
				assertTrue(e.getMessage(), e.getMessage().contains("undefinedName"));
			} catch (OZCPException e) {
				assertTrue(!ignore);
				assertEquals(25001000, e.getErrorCode());
			} finally {
				dm.getScriptModule().release();
			}
		}
	}
}
