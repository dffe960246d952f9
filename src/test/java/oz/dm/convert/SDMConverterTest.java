package oz.dm.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IBasicDataModule;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * SDMConverter's main on an old (binded, version 1910) SDM file: the 3.0 file it writes reads back
 * to the same rows and fields.
 */
public class SDMConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An old SDM file with one UTF set "emp" (name, age and a calculated field) of two rows. */
	private File oldSdm(String prefix) throws IOException {
		// The row bytes are built first, so the file can carry the block length and each row's
		// start offset.
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		OZDataOutputStream r = new OZDataOutputStream(records);
		r.writeBoolean(false); // a text value follows its null flag
		r.writeUTF2("kim");
		r.writeUTF2("31");
		r.flush();
		// This is where the second row starts in the block. It is written into the row index at
		// the end of the file.
		int second = records.size();
		r.writeBoolean(false);
		r.writeUTF2("lee");
		r.writeUTF2("42");
		r.flush();

		File f = tmp.newFile("old.sdm");
		try (OZDataOutputStream o = new OZDataOutputStream(new FileOutputStream(f))) {
			// The prefix decides the file's kind, and only OZBINDEDDATAMODULE is converted.
			o.writeUTF2(prefix);
			o.writeInt(1910);
			o.writeUTF2("");
			o.writeInt(1);
			o.writeUTF2("emp");
			o.writeUTF2("UTFSet");
			o.writeInt(2);
			field(o, 1, Types.VARCHAR, "name");
			field(o, 1, Types.INTEGER, "age");
			o.writeInt(1);
			field(o, 2, Types.VARCHAR, "label");
			// The calculated field's expression.
			o.writeUTF2("\"x\"");
			o.writeInt(1);
			// The row count.
			o.writeInt(2);
			o.writeInt(records.size());
			o.write(records.toByteArray());
			// The row index: offset 0 for the first row, then the second row's offset.
			o.writeInt(0);
			o.writeInt(second);
		}
		return f;
	}

	/**
	 * kind is 1 for the data fields and 2 for the calculated one, as the calls here use it.
	 */
	private static void field(OZDataOutputStream o, int kind, int type, String name) throws IOException {
		o.writeInt(kind);
		o.writeInt(type);
		o.writeUTF2(name);
		o.writeBoolean(false);
	}

	@Test
	public void convertsOldFileToOneThatReadsBack() throws Exception {
		File in = oldSdm("OZBINDEDDATAMODULE");
		File out = new File(tmp.getRoot(), "new.sdm");
		SDMConverter.main(new String[] { "-c", in.getPath(), out.getPath() });

		IBasicDataModule dm = new IBasicDataModule();
		try (FileInputStream s = new FileInputStream(out)) {
			dm.Read(s);
		}
		HCDataModule hc = HCDataModuleFactory.GetInstance(1);
		new ConvertI2HC(dm, hc).Transe();
		hc.InitBatchReportStream(dm);
		HCDataSet[] sets = hc.getDataSets("emp");
		assertEquals(1, sets.length);
		List<String> rows = new ArrayList<String>();
		ResultSet rs = sets[0].getResultSet();
		while (rs.next())
			rows.add(rs.getString("name") + "/" + rs.getString("age") + "/" + rs.getString("label"));
		// The calculated field gives its expression's value, "x" with quotes, in every row.
		assertEquals("[kim/31/\"x\", lee/42/\"x\"]", rows.toString());
	}

	@Test
	public void refusesOtherFilesAndKeepsAnExistingOutput() throws Exception {
		// A file with another prefix is refused. The error is recognised by the code in its
		// message.
		File in = oldSdm("OZDATAMODULE");
		try {
			SDMConverter.Convert(in.getPath(), new File(tmp.getRoot(), "x.sdm").getPath());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("150101"));
		}
		File out = tmp.newFile("taken.sdm");
		try {
			SDMConverter.Convert(in.getPath(), out.getPath());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
		}
		// The existing output is still empty, so the refusal came before anything was written.
		assertEquals(0, out.length());
	}

	@Test
	public void reportsAnOutputThatCannotBeWritten() throws Exception {
		File in = oldSdm("OZBINDEDDATAMODULE");
		// The parent folder does not exist, so opening the output must fail with an IOException.
		File out = new File(tmp.getRoot(), "no-such-dir/new.sdm");
		try {
			SDMConverter.Convert(in.getPath(), out.getPath());
			fail();
		} catch (IOException e) {
		}
	}
}
