package oz.dm.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.junit.Test;

/**
 * How a CSV set's text becomes rows: the header names the fields, the null mark reads as null,
 * quotes keep delimiters inside a value, and a row short of values is refused.
 */
public class CSVResultSetTest {

	private static CSVResultSet parse(String text, boolean quoted) throws Exception {
		CSVResultSet rs = new CSVResultSet("codes");
		rs.setFieldDelimeter(",");
		rs.setNullMark("-");
		rs.setHasQuoter(quoted);
		rs.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return rs;
	}

	@Test
	public void readsRowsByHeaderNames() throws Exception {
		CSVResultSet rs = parse("code,label\nA,alpha\nB,-\n", false);
		assertTrue(rs.next());
		assertEquals("alpha", rs.getString("label"));
		assertTrue(rs.next());
		assertEquals("B", rs.getString(1));
		assertNull(rs.getString("label"));
		assertTrue(rs.wasNull());
		assertFalse(rs.next());

		rs = parse("code,label\n\"A,1\",\"say \"\"hi\"\"\"\n", true);
		assertTrue(rs.next());
		assertEquals("A,1", rs.getString("code"));
		assertEquals("say \"hi\"", rs.getString("label"));
	}

	@Test
	public void keepsTextAfterAmpersandAtEndOfFile() throws Exception {
		CSVResultSet rs = parse("code,label\nA,AT&T", true);
		assertTrue(rs.next());
		assertEquals("AT&T", rs.getString("label"));
		assertFalse(rs.next());
	}

	private static CSVResultSet parseLines(String text, String lineDelimiter) throws Exception {
		CSVResultSet rs = new CSVResultSet("codes");
		rs.setFieldDelimeter(",");
		rs.setLineDelimiter(lineDelimiter);
		rs.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return rs;
	}

	@Test
	public void keepsEachSetsOwnLineDelimiter() throws Exception {
		CSVResultSet rs = parseLines("code,label;A,alpha;", ";");
		parseLines("code,label|B,beta|", "|");
		assertTrue(rs.next());
		assertEquals("alpha", rs.getString("label"));
	}

	@Test
	public void readsShortLastRowOnce() throws Exception {
		CSVResultSet rs = parseLines("code;A;B", ";");
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertEquals("B", rs.getString("code"));
		assertFalse(rs.next());
	}

	@Test
	public void firstRewindsToTheFirstRow() throws Exception {
		for (boolean quoted : new boolean[] { false, true }) {
			CSVResultSet rs = parse("code,label\nA,alpha\nB,beta\n", quoted);
			assertTrue(rs.next());
			assertTrue(rs.next());
			assertFalse(rs.next());
			assertTrue(rs.first());
			assertTrue(rs.next());
			assertEquals("quoted=" + quoted, "A", rs.getString("code"));
			assertTrue(rs.next());
			assertEquals("quoted=" + quoted, "beta", rs.getString("label"));
			assertFalse("quoted=" + quoted, rs.next());
		}
		CSVResultSet rs = parseLines("code,label;A,alpha;B,beta;", ";");
		assertTrue(rs.next());
		assertTrue(rs.first());
		assertTrue(rs.next());
		assertEquals("alpha", rs.getString("label"));
	}

	@Test
	public void refusesShortRowsAndUnknownFields() throws Exception {
		for (boolean quoted : new boolean[] { false, true }) {
			CSVResultSet rs = parse("code,label\nA\n", quoted);
			try {
				rs.next();
				fail("quoted=" + quoted);
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Need 2 values"));
			}
		}
		CSVResultSet rs = parse("code,label\nA,alpha\n", false);
		rs.next();
		try {
			rs.getString("price");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("price"));
		}
	}
}
