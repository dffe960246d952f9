package oz.script.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.server.TestServer;
import oz.util.OZAttributeList;

/**
 * The builtin script language (Environment2 through Query) as the data sets run it: on a data
 * module loaded from its .odi, whose parameter set the field references read.
 */
public class QueryTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The pool is started once for the whole class and stopped in stop().
		TestServer.startResources(tmp.newFolder("home"), "db.properties", TestServer.mariadbPool("script", 2));
	}

	@AfterClass
	public static void stop() {
		TestServer.stopResources();
	}

	static OZDataModule module(String amount) throws Exception {
		// PARAMETERFLAG "#" marks the field references in the scripts, as in #OZParam.AMOUNT#.
		String odi = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><OZDATAMODULE NAME=\"dm\" PARAMETERFLAG=\"#\">"
				+ "<OZPARAMETERSTORE NAME=\"OZParamStore\"><OZPARAMETERSET NAME=\"OZParam\">"
				+ "<PARAMFIELD NAME=\"AMOUNT\" TYPE=\"4\"/>"
				+ "</OZPARAMETERSET></OZPARAMETERSTORE></OZDATAMODULE>";
		OZDataModule dm = DataModuleLoaderFactory.getLoader(null).getDataModule(new ByteArrayInputStream(odi.getBytes("UTF-8")), false);
		OZAttributeList p = new OZAttributeList();
		// The parameter value is kept as a string. The scripts read it as a number, as in 40 * 2 +
		// 1.
		p.put("AMOUNT", amount);
		dm.setParameters(p);
		return dm;
	}

	@Test
	public void computesValueFromDataSet() throws Exception {
		// 40 * 2 + 1 gives 81.
		Query q = new Query(module("40"), null, "CalculatedField", "int n = 2;\nint d = #OZParam.AMOUNT#;\nsetFieldData(d * n + 1);");
		q.parse();
		q.evaluate();
		assertEquals(81, q.getResult());
	}

	private static Query run(String text, String[] sourceFields, String[] sourceValues, String[] destFields, String[] destValues)
			throws Exception {
		Query q = new Query(module("40"), null, "DataSet1", text);
		// Without source fields no DAC arguments are set. With them, ARG_SF1/SV1/DF1/DV1 take the
		// first entries, for example ID, 7, NAME, x.
		if (sourceFields != null)
			q.setParameters(sourceFields, sourceValues, destFields, destValues, "ext");
		q.parse();
		q.evaluate();
		return q;
	}

	@Test
	public void scriptsBuildQueriesConditionsAndGlobals() throws Exception {
		// a scripted query of a data set, and the DAC arguments of an update script
		assertEquals("SELECT * FROM t WHERE amount > 40",
				run("string t = \"SELECT * FROM t WHERE amount > \";\nstring a = #OZParam.AMOUNT#;\nsetQueryString(t + a);", null, null, null, null).getText());
		assertEquals("UPDATE t SET NAME = 'x' WHERE ID = 7", run("setQueryString(\"UPDATE t SET \" + #@ARG_DF1# + \" = '\" + #@ARG_DV1#"
				+ " + \"' WHERE \" + #@ARG_SF1# + \" = \" + #@ARG_SV1#);", new String[] { "ID" }, new String[] { "7" },
				new String[] { "NAME" }, new String[] { "x" }).getText());
		// the condition of a shadow set, as it wraps it
		assertEquals(Boolean.TRUE, run("boolean i; if(#OZParam.AMOUNT# > 30 && strlen(\"ab\") == 2){ i=true; }else{ i=false;}",
				null, null, null, null).getValue("i"));
		// global variables, and the values that setglobal keeps for getglobal
		Query g = run("global int g = 2;\nint k = 0;\nwhile (k < 3) { ::g = ::g * 2; k = k + 1; }\nstring s = ::g;\nsetglobal(\"q.key\", \"v\" + s);\n"
				+ "setFieldData(getglobal(\"q.key\"));", null, null, null, null);
		// g starts at 2 and is doubled three times, giving 16. setglobal keeps "v16", and
		// getglobal reads it back.
		assertEquals("v16", g.getResult());
	}

	@Test
	public void builtinFunctions() throws Exception {
		// Worked values: strstr gives 2 and 3 * 10 adds 30, giving "32". max 5 + pow 8 gives 13.0,
		// a double. 2024 is a leap year, so Feb 28 + 2 days is Mar 1, and Jan 1 to Mar 1 spans 31
		// + 29 = 60 days.
		String[][] cases = {
				{ "substr(\"hello\", 1, 3) + strleft(\"ab\", 1) + strupper(strreplace(\"a-b\", \"-\", \"+\"))", "ellaA+B" },
				{ "strstr(\"hello\", \"ll\") + strlen(\"abc\") * 10", "32" },
				{ "max(1, 5, 3) + pow(2, 3)", "13.0" },
				{ "formatNumber(1234.5, \"#,##0.00\")", "1,234.50" },
				{ "formatDate(dateAdd(parseDate(\"2024-02-28\", \"yyyy-MM-dd\"), 2), \"yyyy/MM/dd\")", "2024/03/01" },
				{ "dateInterval(parseDate(\"2024-01-01\", \"yyyy-MM-dd\"), parseDate(\"2024-03-01\", \"yyyy-MM-dd\"))", "60" },
				{ "dateRollAndGet(\"month\", 2024, 12, 31, 1)", "1" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], String.valueOf(run("setFieldData(" + c[0] + ");", null, null, null, null).getResult()));
	}

	@Test
	public void errorsCarryTheirPlace() throws Exception {
		// Line and column count from 1 within the script text.
		assertFault("int i = 1;\ni = (2 + ;", "expression expected at ';' (line 2, column 10)");
		assertFault("int i = 1;\nj = i;", "undefined symbol 'j' (line 2, column 1)");
		assertFault("int i = 1;\nint i = 2;", "'i' is already declared (line 2, column 5)");
		assertFault("string s = \"a\";\nint i = s * 2;", "with string type");
		assertFault("int i = 2 * null;", "with unsupported type");
		assertFault("int i = #OZParam.MISSING#;", "ODI Parameter 'MISSING' is missing");
	}

	private static void assertFault(String text, String message) throws Exception {
		try {
			run(text, null, null, null, null);
			fail("no error: " + text);
		} catch (QueryException | ScriptException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
