package com.ralreto.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The password zip that the scheduler writes for a task's results (password = the task name),
 * read back through the project's own ZipFile; and the plain zip of several exports, read by
 * java.util.zip.
 */
public class ZipOutputStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// A 4096-byte read returns at least 1 or -1, so > 0 stops only at end of stream.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	public void passwordZipReadsBackOnlyWithItsPassword() throws Exception {
		byte[] pdf = "%PDF-1.4 report report report report".getBytes(StandardCharsets.UTF_8);
		byte[] csv = "id,amount\n1,10\n".getBytes(StandardCharsets.UTF_8);
		File file = tmp.newFile("results.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		// Set before the first entry, so both entries are encrypted.
		zos.setPassword("daily_task".getBytes());
		zos.putNextEntry(new ZipEntry("sales.pdf"));
		zos.write(pdf, 0, pdf.length);
		zos.closeEntry();
		ZipEntry stored = new ZipEntry("data/sales.csv");
		// No size or CRC is given for this STORED entry; reading it back below shows the stream
		// accepts that.
		stored.setMethod(ZipEntry.STORED);
		zos.putNextEntry(stored);
		zos.write(csv, 0, csv.length);
		// close finishes the open second entry without a closeEntry call.
		zos.close();

		ZipFile zip = new ZipFile(file);
		try {
			Iterator it = zip.getEntriesIterator();
			ZipEntry first = (ZipEntry) it.next();
			ZipEntry second = (ZipEntry) it.next();
			assertEquals("sales.pdf", first.getName());
			assertEquals("data/sales.csv", second.getName());
			// The uncompressed size is known before any password is set.
			assertEquals(pdf.length, first.getSize());
			try {
				// With no password set, opening an encrypted entry throws ZipException.
				zip.getInputStream(first);
				fail("no password");
			} catch (ZipException expected) {
			}
			zip.setPassword("other".getBytes());
			try {
				// A wrong password is caught on opening, before any data is read.
				zip.getInputStream(second);
				fail("wrong password");
			} catch (ZipException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().startsWith("wrong password"));
			}
			zip.setPassword("daily_task".getBytes());
			assertArrayEquals(pdf, readAll(zip.getInputStream(first)));
			assertArrayEquals(csv, readAll(zip.getInputStream(second)));
		} finally {
			zip.close();
		}
	}

	/** Without a password the archive is a standard one, its names in the encoding given. */
	@Test
	public void plainZipIsReadByJavaUtilZip() throws Exception {
		File file = tmp.newFile("exports.zip");
		// Names are written in EUC-KR, so the reader must be given the same charset.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file), "EUC-KR");
		String[] names = {"매출.pdf", "b/두번째.pdf"};
		for (String name : names) {
			ZipEntry e = new ZipEntry(name);
			// 8 is DEFLATED.
			e.setMethod(8);
			zos.putNextEntry(e);
			// The bodies are UTF-8 bytes; only the names use EUC-KR.
			byte[] body = ("body of " + name).getBytes(StandardCharsets.UTF_8);
			zos.write(body, 0, body.length);
			zos.closeEntry();
		}
		zos.close();

		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file, java.nio.charset.Charset.forName("EUC-KR"))) {
			assertEquals(2, zip.size());
			for (String name : names) {
				java.util.zip.ZipEntry e = zip.getEntry(name);
				assertEquals("body of " + name, new String(readAll(zip.getInputStream(e)), StandardCharsets.UTF_8));
			}
		}
	}
}
