package oz.framework.cp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.script.node.ScriptCompiler;
import oz.server.MessageHandler;
import oz.server.ResourceManager;
import oz.server.TestServer;

/**
 * Script compile checks (types 1201 and 1202) through the server's message handler: the request
 * class named by the client is found in the command list, reads its body and answers with
 * FrameworkResponseScript.
 */
public class FrameworkRequestScriptTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ResourceManager rm;

	@BeforeClass
	public static void start() throws Exception {
		// The pool "script" is the server's only pool for these checks.
		rm = TestServer.startResources(tmp.newFolder("home"), "db.properties", TestServer.mariadbPool("script", 2));
	}

	@AfterClass
	public static void stop() {
		TestServer.stopResources();
	}

	/** Sends the client's message through the server side and reads back the response. */
	private static FrameworkResponseScript call(FrameworkRequestScriptCM req) throws Exception {
		// The request is serialized exactly as the client writes it to the wire.
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		req.write(new OZDataOutputStream(new DataOutputStream(wire)));

		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// The id passed here must come back as the first int of the answer, as checked below.
		new MessageHandler(rm).handleStandardRequest(10001, new DataInputStream(new ByteArrayInputStream(wire.toByteArray())),
				new DataOutputStream(answer), "127.0.0.1", null, null, null, false, false, null);

		OZDataInputStream back = new OZDataInputStream(new DataInputStream(new ByteArrayInputStream(answer.toByteArray())));
		assertEquals(10001, back.readInt());
		// The response class name comes before the body, so it must be read before res.read().
		assertEquals(FrameworkResponseScript.class.getName(), back.readString());
		FrameworkResponseScript res = new FrameworkResponseScript();
		res.read(back);
		return res;
	}

	private static FrameworkRequestScriptCM request(int type, String comp, String code, String[] fields) {
		FrameworkRequestScriptCM req = new FrameworkRequestScriptCM();
		req.getEnvironment().setUser("admin");
		req.getEnvironment().setPasswd("admin");
		req.setType(type);
		req.setCompName(comp);
		// the client sends line breaks as markers
		req.setScriptCode(ScriptCompiler.encodeEscapes(code));
		req.setDBFieldList(fields);
		req.setCompNames(new String[] { "Init Script" });
		// The first check assigns ::total, which is the global declared by this init script.
		req.setScriptCodes(new String[] { "global int total = 0;" });
		return req;
	}

	@Test
	public void checksScriptsAndReportsTheirErrors() throws Exception {
		FrameworkResponseScript ok = call(request(1201, "Label1",
				"int i = 1;\nwhile (i < 10) { i = i + 1; }\n::total = i;\nsetFieldData(#SET1.NAME#);",
				new String[] { "SET1.NAME" }));
		assertTrue(ok.get_error_msg(), ok.getSuccess());

		FrameworkResponseScript bad = call(request(1201, "Label1",
				"int i = 1;\nsetFieldData(i);\nj = 2;", new String[0]));
		assertFalse(bad.getSuccess());
		assertEquals(3, bad.get_error_beginLine());
		assertEquals(1, bad.get_error_beginColumn());
		assertEquals("Label1", bad.get_error_compname());

		// a data script (1202) must set the field's value
		assertTrue(call(request(1202, "Field1", "int i = 2;\r\nsetFieldData(i * 3);", new String[0])).getSuccess());
		FrameworkResponseScript none = call(request(1202, "Field1", "int i = 2;", new String[0]));
		assertFalse(none.getSuccess());
		assertEquals("You must call setFieldData() at least once.", none.get_error_msg());
		// An error with no position in the code reports line -1.
		assertEquals(-1, none.get_error_beginLine());
	}
}
