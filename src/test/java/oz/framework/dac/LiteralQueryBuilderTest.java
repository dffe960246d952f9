package oz.framework.dac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.sql.Types;
import java.util.Vector;

import org.junit.Test;

import oz.dm.OZBindException;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZAbstractDataSet;
import oz.dm.meta.OZDataModule;

/**
 * How the literal DAC builder fills a data set's query with the client's source and destination
 * values (the data module is the test .odi, read with the server's loader).
 */
public class LiteralQueryBuilderTest {

	private static OZDataModule module() throws Exception {
		try (InputStream in = LiteralQueryBuilderTest.class.getResourceAsStream("/oz/framework/cp/message/dm_items.odi")) {
			return DataModuleLoaderFactory.getLoader(null).getDataModule(in, false);
		}
	}

	private static OZDACItem item(int type, OZDACData[] source, OZDACData[] destination) {
		OZDACItem it = new OZDACItem();
		// In these tests, type 0 is an insert, 1 a delete and 3 an update.
		it.type = type;
		it.extArgument = "";
		it.m_source = source;
		it.m_destination = destination;
		return it;
	}

	private static OZDACData value(String name, String v) {
		// A null value also sets the null flag passed as the third argument.
		return new OZDACData(name, Types.VARCHAR, v == null, v);
	}

	@Test
	public void fillsValuesParametersAndNulls() throws Exception {
		OZDataModule dm = module();
		LiteralQueryBuilder b = new LiteralQueryBuilder();
		OZDACItem insert = item(0, new OZDACData[] { value("id", "7"), value("name", null) }, new OZDACData[0]);
		// a null value in quotes takes its quotes with it
		assertEquals("INSERT INTO dac_item (id, name) VALUES (7, null)",
				b.buildQuery(dm, ((OZAbstractDataSet) dm.getDataSet("dacitem")).getExecuteInsertQuery(), insert));
		OZDACItem update = item(3, new OZDACData[] { value("name", "a'b") }, new OZDACData[] { value("id", "3") });
		// SF1/SV1 are the first source field's name and value, and DF1/DV1 the destination's.
		// @ARG_S_name picks a source value by field name. With no client parameters, OZParam.minId
		// takes the module's own value, 1 here.
		assertEquals("UPDATE x SET name = 'a'b', id = 3 WHERE id >= 1 AND n = 'a'b'",
				b.buildQuery(dm, "UPDATE x SET #@ARG_SF1# = '#@ARG_SV1#', #@ARG_DF1# = #@ARG_DV1# WHERE id >= #OZParam.minId# AND n = '#@ARG_S_name#'", update));
	}

	/** The prepared form: the quotes around a value's mark go, those of a literal in the text stay. */
	@Test
	public void preparesValuesAndKeepsLiterals() throws Exception {
		OZDACItem update = item(3, new OZDACData[] { value("name", "a") }, new OZDACData[] { value("id", "3") });
		Vector v = new LiteralQueryBuilder().parseParameters(module(),
				"UPDATE x SET name = '#@ARG_SV1#' WHERE id = #@ARG_DV1# AND kind = 'A'", update);
		// The prepared query text is the last element of the returned vector.
		assertEquals("UPDATE x SET name = ? WHERE id = ? AND kind = 'A'", v.lastElement());
	}

	@Test
	public void refusesMissingOrMisplacedValues() throws Exception {
		OZDataModule dm = module();
		LiteralQueryBuilder b = new LiteralQueryBuilder();
		OZDACItem delete = item(1, new OZDACData[] { value("id", "1") }, new OZDACData[] { value("id", "1") });
		try {
			// A delete refuses any source value mark.
			b.buildQuery(dm, "DELETE FROM x WHERE id = #@ARG_SV1#", delete);
			fail();
		} catch (OZBindException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("DELETE does not needs source values"));
		}
		// This insert gives one value where the insert query needs two.
		OZDACItem insert = item(0, new OZDACData[] { value("id", "7") }, new OZDACData[0]);
		try {
			b.buildQuery(dm, ((OZAbstractDataSet) dm.getDataSet("dacitem")).getExecuteInsertQuery(), insert);
			fail();
		} catch (OZBindException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("less than required"));
		}
		try {
			// A set that the module does not have is refused rather than left blank.
			b.buildQuery(dm, "SELECT #nosuch.field#", insert);
			fail();
		} catch (OZBindException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Set[nosuch] has no value"));
		}
	}
}
