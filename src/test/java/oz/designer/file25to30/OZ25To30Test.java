package oz.designer.file25to30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralreto.file.OZCommonFileHeader;

import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.framework.odm.OdiEntry;
import oz.framework.odm.OdiListLoader;

/**
 * The 2.5-to-3.0 converter through its entry utill2(option, source, destination): the .odi it
 * writes loads through the server's data module loader, and the .ozr names it in its ODI list.
 */
public class OZ25To30Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 2.5 report with an embedded data module: a parameter set, a DB store with one query, and a
	 * label. The other tests derive variants with String.replace, so the replaced fragments must
	 * stay exactly as written.
	 */
	private static final String REPORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<OZREPORT NAME=\"sales\">\n"
			+ " <OZDATAMODULE NAME=\"sales\" SCRIPTBCE=\"false\">\n"
			+ "  <OZPARAMETERSTORE NAME=\"OZParam\">\n"
			+ "   <OZPARAMETERSET NAME=\"OZParam\"><PARAMFIELD FIELDNAME=\"region\" VALUE=\"east\" TYPE=\"12\"/></OZPARAMETERSET>\n"
			+ "  </OZPARAMETERSTORE>\n"
			+ "  <OZDBSTORE NAME=\"db\" VENDOR=\"MARIADB\" USEALIAS=\"true\" POOLALIAS=\"mariadb\" USERNAME=\"\" PASSWORD=\"\">\n"
			+ "   <OZQUERY NAME=\"orders\" MASTERSET=\"\">select id, amount from orders</OZQUERY>\n"
			+ "  </OZDBSTORE>\n"
			+ " </OZDATAMODULE>\n"
			+ " <OZLABEL NAME=\"title\" X=\"10\" Y=\"10\" WIDTH=\"100\" HEIGHT=\"20\" TEXT=\"Sales\"/>\n"
			+ "</OZREPORT>\n";

	/**
	 * Skips the common file header of the given type and returns the stream positioned at the
	 * body.
	 */
	private static InputStream body(File f, String type) throws Exception {
		return new OZCommonFileHeader(type).FetchHeader(new FileInputStream(f));
	}

	@Test
	public void convertsOneReportToOzrAndOdi() throws Exception {
		File src = tmp.newFile("sales.xml");
		Files.write(src.toPath(), REPORT.getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		// Option 103 converts the one file given. The folder test uses 102 for a recursive run,
		// and any other option is refused.
		String log = OZ25To30.utill2(new String[] {"103", src.getPath(), out.getPath()});
		assertTrue(log, log.contains("Convert end   : sales.ozr <odi : sales>"));

		File odi = new File(out, "sales.odi");
		// Built without a type, this header only parses, and ParseHeader returns the type it
		// finds.
		OZCommonFileHeader odiHeader = new OZCommonFileHeader();
		try (InputStream in = new FileInputStream(odi)) {
			assertEquals("ODI", odiHeader.ParseHeader(in));
		}
		// The server's own loader must be able to read the converted .odi.
		OZDataModule dm = DataModuleLoaderFactory.getLoader(null).getDataModule(new FileInputStream(odi), false);
		assertNotNull(dm.getDataSet("orders"));
		assertNotNull(dm.getDataStore("db"));
		assertNotNull(dm.getParameterSet());

		File ozr = new File(out, "sales.ozr");
		// The first argument is the category, with "" for the root, as the folder test's "/sub"
		// shows.
		OdiEntry[] odis = new OdiListLoader("", "sales.ozr").load(body(ozr, "OZR")).getODIs();
		assertEquals(1, odis.length);
		assertEquals("sales.odi", odis[0].getODIName());
		String report = new String(Files.readAllBytes(ozr.toPath()), StandardCharsets.UTF_8);
		// The module moves out to the .odi, while its parameters and its query stay in the report
		// as OZFORMPARAM and OZFORMSET entries.
		assertTrue(report.startsWith("OZR"));
		assertFalse(report, report.contains("<OZDATAMODULE"));
		assertTrue(report, report.contains("SCRIPTBCE=\"false\""));
		assertTrue(report, report.contains("<OZFORMPARAM FIELDNAME=\"region\" TYPE=\"12\" VALUE=\"east\"/>"));
		assertTrue(report, report.contains("<OZFORMSET MASTERSET=\"\" MAXROW=\"0\" NAME=\"orders\" USED=\"true\"/>"));
	}

	/** A getdata call on a variable leaves the string literals after it as they are. */
	@Test
	public void keepsStringsAfterGetdataOfVariable() throws Exception {
		File src = tmp.newFile("script.xml");
		// The script sits inside an XML attribute, so its quotes are written as &quot;.
		Files.write(src.toPath(), REPORT.replace("TEXT=\"Sales\"", "TEXT=\"Sales\" SCRIPTCODE=\"var v = getdata(name); var s = &quot;a.b&quot;;\"")
				.getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		OZ25To30.utill2(new String[] {"103", src.getPath(), out.getPath()});
		String report = new String(Files.readAllBytes(new File(out, "script.ozr").toPath()), StandardCharsets.UTF_8);
		// The literal after getdata(name) must come through unchanged, with its quotes and its
		// dot.
		assertTrue(report, report.contains("getdata(name); var s = &quot;a.b&quot;;"));
	}

	/** Every field of a shadow data set written without whitespace between its fields becomes a DATAFIELD. */
	@Test
	public void wrapsEveryShadowDataSetField() throws Exception {
		File src = tmp.newFile("copy.xml");
		// The fields are written back to back with no whitespace between them. Each must still be
		// renamed, not just the first.
		Files.write(src.toPath(), REPORT.replace("  </OZDBSTORE>\n", "  </OZDBSTORE>\n"
				+ "  <OZSHADOWDATAGROUP NAME=\"shadow\"><OZSHADOWDATASET NAME=\"copy\" MASTERSET=\"orders\">"
				+ "<FIELD NAME=\"id\" TYPE=\"4\"/><FIELD NAME=\"amount\" TYPE=\"8\"/><FIELD NAME=\"note\" TYPE=\"12\"/>"
				+ "</OZSHADOWDATASET></OZSHADOWDATAGROUP>\n").getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		String log = OZ25To30.utill2(new String[] {"103", src.getPath(), out.getPath()});
		assertTrue(log, log.contains("Convert end   : copy.ozr <odi : copy>"));
		String odi = new String(Files.readAllBytes(new File(out, "copy.odi").toPath()), StandardCharsets.UTF_8);
		assertFalse(odi, odi.contains("<FIELD "));
		assertTrue(odi, odi.contains("<DATAFIELD NAME=\"id\" TYPE=\"4\"/>"));
		assertTrue(odi, odi.contains("<DATAFIELD NAME=\"amount\" TYPE=\"8\"/>"));
		assertTrue(odi, odi.contains("<DATAFIELD NAME=\"note\" TYPE=\"12\"/>"));
	}

	/** A recursive folder run mirrors subfolders as categories and skips non-XML files; a bad option converts nothing. */
	@Test
	public void convertsFolderTreeByCategory() throws Exception {
		File in = tmp.newFolder("in");
		File sub = new File(in, "sub");
		assertTrue(sub.mkdirs());
		// The upper-case .XML extension must still count as XML.
		Files.write(new File(sub, "a.XML").toPath(), REPORT.getBytes(StandardCharsets.UTF_8));
		// This non-XML file must produce no .ozr.
		Files.write(new File(in, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		String log = OZ25To30.utill2(new String[] {"102", in.getPath(), out.getPath()});
		assertTrue(log, log.contains("Convert end   : a.ozr <odi : a>"));
		File ozr = new File(out, "sub/a.ozr");
		assertTrue(new File(out, "sub/a.odi").isFile());
		assertFalse(new File(out, "notes.ozr").exists());
		// The entry's category comes from the subfolder the report sat in.
		OdiEntry[] odis = new OdiListLoader("/sub", "a.ozr").load(body(ozr, "OZR")).getODIs();
		assertEquals("/sub", odis[0].getCategory());

		File out2 = tmp.newFolder("out2");
		log = OZ25To30.utill2(new String[] {"999", in.getPath(), out2.getPath()});
		assertTrue(log, log.contains("999 is invalid."));
		// An invalid option writes nothing into the destination.
		assertEquals(0, out2.list().length);
	}
}
