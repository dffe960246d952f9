package com.ralreto.ozz.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ralreto.ozz.OzzDocument;
import com.ralreto.ozz.OzzException;

/**
 * The ozz document that OZDMaker writes into an OZD bundle (form, data, modi and parameter
 * blocks, with an optional password), read back by the reader of that layout.
 */
public class OzzParamArchiveWriterTest {

	private static final byte[] FORM = "<OZREPORT NAME=\"sales\"/>".getBytes(StandardCharsets.UTF_8);
	private static final byte[] DATA = "id,amount\n1,10\n".getBytes(StandardCharsets.UTF_8);
	private static final byte[] PARAMS = "connection.servlet=http://127.0.0.1/oz".getBytes(StandardCharsets.UTF_8);

	private static byte[] write(String password, boolean memo) throws Exception {
		return write(password, memo, DATA);
	}

	private static byte[] write(String password, boolean memo, byte[] data) throws Exception {
		OzzParamArchiveWriter writer = new OzzParamArchiveWriter();
		writer.setMemoAllowed(memo);
		writer.setParamInput(new ByteArrayInputStream(PARAMS));
		writer.setInputs(new ByteArrayInputStream(FORM), new ByteArrayInputStream(data));
		// The modi block is present but holds no bytes.
		writer.setModiInput(new ByteArrayInputStream(new byte[0]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// save reports success as true; anything else stops the test before reading.
		assertTrue(writer.save(out, password));
		return out.toByteArray();
	}

	/** Opens the document after its "OZZ" mark and version, as the reader expects. */
	private static OzzReaderIndexed4 open(byte[] ozz) throws Exception {
		// The first 7 bytes are the 3-byte "OZZ" mark and 4 version bytes, each 1; the reader
		// starts right after them.
		assertEquals("OZZ", new String(ozz, 0, 3, StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[] {1, 1, 1, 1}, new byte[] {ozz[3], ozz[4], ozz[5], ozz[6]});
		InputStream in = new ByteArrayInputStream(ozz, 7, ozz.length - 7);
		OzzReaderIndexed4 reader = new OzzReaderIndexed4();
		reader.SetInputStream(in);
		reader.open();
		return reader;
	}

	@Test
	public void passwordDocumentReadsBackWithItsPasswordOnly() throws Exception {
		byte[] ozz = write("s3cret", true);
		OzzReaderIndexed4 reader = open(ozz);
		assertTrue(reader.hasPassword());
		assertTrue(reader.getFileHeader().isCompressed());
		try {
			// A wrong password throws OzzException instead of returning wrong bytes.
			reader.getOZZFile("wrong");
			fail("wrong password accepted");
		} catch (OzzException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Password is incorrect or file is corrupt."));
		}
		OzzDocument doc = reader.getOZZFile("s3cret");
		assertArrayEquals(FORM, doc.getFirstForm());
		assertArrayEquals(DATA, doc.getFirstData());
		assertArrayEquals(PARAMS, doc.getParams());
	}

	/** Without a password the empty one opens it; data edited after writing is found by its hash. */
	@Test
	public void plainDocumentAndTamperedData() throws Exception {
		byte[] ozz = write(null, false);
		OzzReaderIndexed4 reader = open(ozz);
		assertFalse(reader.hasPassword());
		assertArrayEquals(DATA, reader.getOZZFile("").getFirstData());

		// A second reader over the same bytes; null opens this document as "" does.
		OzzDocument doc = open(ozz).getOZZFile(null);
		// For this one-form document, getForm gives the same bytes as getFirstForm.
		assertArrayEquals(FORM, doc.getForm());

		// the header of this document over the blocks of one with other data: the data check fails
		byte[] other = write(null, false, "id,amount\n1,99\n".getBytes(StandardCharsets.UTF_8));
		byte[] bad = other.clone();
		// The test relies on the header, with its data hash, ending inside offsets 0 to 127, which
		// include the 7-byte mark and version.
		System.arraycopy(ozz, 0, bad, 0, 128);
		try {
			open(bad).getOZZFile("");
			fail("edited document accepted");
		} catch (OzzException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Data file of OZZ is edited"));
		}
	}

	/** A document that arrives in two chunks, split inside a header hash, reads back whole. */
	@Test
	public void documentReadFromChunkedStream() throws Exception {
		byte[] ozz = write(null, false);
		// The first chunk is 23 bytes, offsets 7 to 29, and the second resumes at 30. A
		// SequenceInputStream read stops at the seam, so the reader must handle a short read.
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(ozz, 7, 23),
				new ByteArrayInputStream(ozz, 30, ozz.length - 30));
		OzzReaderIndexed4 reader = new OzzReaderIndexed4();
		reader.SetInputStream(in);
		reader.open();
		OzzDocument doc = reader.getOZZFile("");
		assertArrayEquals(FORM, doc.getFirstForm());
		assertArrayEquals(DATA, doc.getFirstData());
		assertArrayEquals(PARAMS, doc.getParams());
	}
}
