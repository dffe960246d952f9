package oz.script.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/** The checks of ScriptCompiler, called as the 1201 (report script) and 1202 (data script) requests call it. */
public class ScriptCompilerTest {

	/** 1201: values are type-checked on assignment; global declarations only in the Init Script. */
	private static void report(String code, String owner, Hashtable globals, String[] fields) throws ParseException2 {
		// Only an owner named "Init Script" may declare globals. Any other owner can only reach
		// them through ::.
		ScriptCompiler.compile(code, fields, owner, globals, true, true, false, false, owner.equals("Init Script"), false, "#");
	}

	/** 1202: operands and conditions are type-checked; setFieldData must be called. */
	private static void data(String code, String[] fields) throws ParseException2 {
		ScriptCompiler.compile(code, fields, "Field", null, false, true, false, true, false, true, "#");
	}

	private static ParseException2 fault(String code, boolean dataScript) {
		try {
			if (dataScript)
				data(code, null);
			else
				report(code, "Label1", new Hashtable(), null);
		} catch (ParseException2 e) {
			// Returning the exception lets the caller check its place. A script that compiles
			// reaches fail(), and the return null after it only satisfies the compiler.
			return e;
		}
		fail("no error: " + code);
		return null;
	}

	private static void at(ParseException2 e, String message, int line, int column) {
		assertTrue(e.getMessage(), e.getMessage().contains(message));
		// currentToken is the last token the parser took. Lines and columns are 1-based.
		assertEquals(line, e.currentToken.beginLine);
		assertEquals(column, e.currentToken.beginColumn);
	}

	@Test
	public void syntaxAndLexicalErrorsCarryTheirPlace() {
		// the parser reports the last token it took; the offending one follows it
		ParseException2 e = fault("int i = 1;\ni = (2 + ;", false);
		assertEquals(2, e.currentToken.next.beginLine);
		assertEquals(10, e.currentToken.next.beginColumn);
		try {
			report("int i = 1;\nint j = i [ 2;", "Label1", new Hashtable(), null);
			fail();
		} catch (ScriptTokenError t) {
			assertEquals(2, t.beginLine);
			assertEquals(11, t.beginColumn);
			assertEquals(21, t.errorPos);
		} catch (ParseException2 p) {
			fail(p.getMessage());
		}
	}

	@Test
	public void namesAndTypesAreChecked() {
		at(fault("int i = 1;\nj = i;", false), "undefined variable: j", 2, 1);
		at(fault("int i;\ni = \"text\";", false), "cannot assign a value of type string to int", 2, 3);
		at(fault("int i = 1;\nif (i) setFieldData(i);", true), "must be boolean", 2, 1);
		at(fault("string s = \"a\";\nsetFieldData(s * 2);", true), "cannot take a value of type string", 2, 16);
		// A missing setFieldData call has no place in the text, so the token carries -1, -1.
		at(fault("int i = 1;", true), "setFieldData", -1, -1);
		try {
			data("setFieldData(#SET1.NAME#);", new String[] { "SET1.CODE" });
			fail();
		} catch (ParseException2 p) {
			at(p, "unknown field: SET1.NAME", 1, 14);
		}
	}

	/** 1202 checks a data script that the server's builtin engine runs: its operand types are the engine's. */
	@Test
	public void dataScriptTypesAreTheEngines() throws Exception {
		data("string s = \"x\";\nif (strcmp(s, \"x\") || stricmp(s, \"X\")) setFieldData(2 + true);", null);
		// The column points at the operator: in setFieldData("n" + 1) the '+' is column 18.
		at(fault("setFieldData(\"n\" + 1);", true), "cannot take a value of type int", 1, 18);
		at(fault("setFieldData(\"a\" < \"b\");", true), "cannot take a value of type string", 1, 18);
	}

	@Test
	public void globalsComeFromTheInitScript() throws Exception {
		Hashtable globals = new Hashtable();
		report("global int total = 0;\nglobal string title;", "Init Script", globals, null);
		assertEquals("0", ((VariableDecl) globals.get("total")).defaultValue);
		// A local and a global may share a name; :: selects the global.
		report("int total = 5;\n::total = total + 1;\n::title = \"x\";", "Label1", globals, null);
		try {
			report("global int more;", "Label1", globals, null);
			fail();
		} catch (ParseException2 p) {
			at(p, "only in the Init Script", 1, 12);
		}
		try {
			report("::missing = 1;", "Label1", globals, null);
			fail();
		} catch (ParseException2 p) {
			at(p, "undefined global variable: missing", 1, 3);
		}
		try {
			// globals still holds total from the first Init Script run, so declaring it again
			// fails.
			report("global int total;", "Init Script", globals, null);
			fail();
		} catch (ParseException2 p) {
			at(p, "declared twice", 1, 12);
		}
	}
}
