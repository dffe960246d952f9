package parser.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/** The calculated-field expressions as OZCalculatedField runs them: references, values, result. */
public class ExpressionParserTest {

	private static Object run(String expression, String[] keys, String[] values) throws Exception {
		ExpressionParser p = new ExpressionParser();
		p.setExpression(expression);
		// References come in order of appearance as TABLE.FIELD, with quotes dropped. They are
		// known before any parameters are given.
		assertArrayEquals(keys, p.getParamRefs());
		Hashtable params = new Hashtable();
		for (int i = 0; i < keys.length; i++)
			params.put(keys[i], values[i]);
		p.setParams(params);
		return p.evaluate();
	}

	@Test
	public void evaluatesWithGetDataValues() throws Exception {
		// 4 * 6 + 1 gives "25.0": results are text, and numbers are written as doubles.
		assertEquals("25.0", run("GETDATA(SALES, PRICE) * GETDATA(SALES, QTY) + 1",
				new String[] { "SALES.PRICE", "SALES.QTY" }, new String[] { "4", "6" }));
		assertEquals("big", run("IF (GETDATA(\"SALES\", \"QTY\") > 5) {\"big\"} ELSE \"small\"",
				new String[] { "SALES.QTY" }, new String[] { "6" }));
		// Start 1 counts from zero: "hello" gives "ell".
		assertEquals("ell", run("SUBSTR(GETDATA(S, NAME), 1, 3)", new String[] { "S.NAME" }, new String[] { "hello" }));
	}

	@Test
	public void rulesOfValuesAndErrors() throws Exception {
		// comparisons are numeric when both sides are numbers, textual otherwise; IF without ELSE gives "null"
		assertEquals("yes", run("IF (GETDATA(S, A) = 2) \"yes\"", new String[] { "S.A" }, new String[] { "2.0" }));
		// "abc" equals 'abc' as text, so <> is false; with no ELSE the result is the text "null".
		assertEquals("null", run("IF (GETDATA(S, A) <> 'abc') 'differ'", new String[] { "S.A" }, new String[] { "abc" }));
		// Division by zero gives a value, not an error.
		assertEquals("Infinity", run("1 / 0", new String[0], new String[0]));
		assertEquals("ABC", run("UPPERCASE(CAT('a', 'bc'))", new String[0], new String[0]));
		// an empty expression has no value
		assertNull(new ExpressionParser().evaluate());
		ExpressionParser p = new ExpressionParser();
		// A missing operand, an unclosed bracket, an unknown operator and an unclosed quote. One
		// parser is reused, each setExpression replacing the last.
		for (String bad : new String[] { "1 + * 2", "(1 + 2", "1 # 2", "'open" }) {
			p.setExpression(bad);
			try {
				p.evaluate();
				fail("no error: " + bad);
			} catch (Exception expected) {
			}
		}
	}
}
