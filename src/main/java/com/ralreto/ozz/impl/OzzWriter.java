/*
 * Builds an OZZ package from form, data and optional modification streams and writes it as a plain
 * header followed by a ZIP archive. save() or save(target, password) calls writeArchive, which
 * first calls buildOzzFile to read the inputs into a new document and to compute the header
 * digests. It then writes the marker, version, flags and five 20-byte blocks, followed by the ZIP
 * entries "a", "b" and "c" that OzzReaderV1 reads back. Inputs must be set before saving, and the
 * header and entry layout here must stay in step with that reader.
 */
package com.ralreto.ozz.impl;

import com.ralreto.ozz.ByteArrays;
import com.ralreto.ozz.OzzDocument;
import com.ralreto.ozz.OzzException;
import com.ralreto.ozz.FileInfo2;
import com.ralreto.sec.MDFactory;
import com.ralreto.util.OZStreamUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OzzWriter {

    private BufferedOutputStream output;

    /**
     * Replaced by a new document on every build, so getOZZFile only returns the written content
     * after a save.
     */
    private OzzDocument ozzFile;

    private FileInfo2 version = new FileInfo2(1, 1, 1, 1);

    private InputStream formInput;

    private InputStream dataInput;

    private InputStream modiInput;

    /**
     * formHash and dataHash are computed only while still null, so the digests from the first
     * build are reused by later saves on the same writer.
     */
    private byte[] formHash;

    private byte[] dataHash;

    private String outputPath;

    /**
     * Becomes the header's compressed flag and is hashed as "true" or "false" into paramBlock.
     */
    private boolean memoAllowed = false;

    public OzzWriter() {
        this(null);
    }

    public OzzWriter(String outputPath) {
        this.outputPath = outputPath;
        ozzFile = new OzzDocument();
        version = new FileInfo2(1, 1, 1, 1);
        ozzFile.getHeader().setInfo(version);
    }

    public void setInputs(InputStream formIn, InputStream dataIn) {
        formInput = formIn;
        dataInput = dataIn;
    }

    public void setModiInput(InputStream modiIn) {
        modiInput = modiIn;
    }

    public void setParamInput(InputStream modiIn) {
        modiInput = modiIn;
    }

    public void setMemoAllowed(boolean memo) {
        memoAllowed = memo;
    }

    /**
     * Writes to the constructor's path; any failure, including a null path, becomes an
     * OzzException with code 7.
     */
    public boolean save() throws OzzException {
        try {
            FileOutputStream out = new FileOutputStream(outputPath);
            boolean b = save(out, "");
            out.close();
            return b;
        } catch (Exception ex) {
            throw new OzzException(ex.getMessage(), 7);
        }
    }

    /**
     * writeArchive closes the buffered wrapper, which also closes target, so the caller's stream
     * is closed when this returns.
     */
    public boolean save(OutputStream target, String password)
            throws OzzException {
        output = new BufferedOutputStream(target);
        try {
            writeArchive();
            return true;
        } catch (IOException ex) {
            throw new OzzException(ex.getMessage(), 7);
        }
    }

    public OzzDocument getOZZFile() {
        return ozzFile;
    }

    /**
     * Block order matters: the form, data and modification digests must exist before formBlock,
     * which hashes the first two.
     */
    private void buildOzzFile() {
        ozzFile = new OzzDocument();
        ozzFile.setFormData(OZStreamUtil.getBytes(formInput));
        ozzFile.setData(OZStreamUtil.getBytes(dataInput));

        if (modiInput != null) {
            ozzFile.setModi(OZStreamUtil.getBytes(modiInput));
        } else {
            // With no modification input, a minimal XML document stands in, so the modification
            // part and its digest are never empty.
            ozzFile.setModi(defaultModiXml());
        }

        ozzFile.getHeader().setInfo(version);
        ozzFile.getHeader().setEncrypted(false);
        ozzFile.getHeader().setCompressed(memoAllowed);

        MessageDigest digest = MDFactory.newMessageDigest();

        digest.update("Sample Co., LTD. For OZZ Editor #1".getBytes());
        ozzFile.getHeader().setData(ByteArrays.copy(digest.digest()));

        // dataBlock gets the form digest and modiBlock the data digest, matching the comparisons
        // made by the readers.
        digest.reset();
        if (formHash == null) {
            digest.update(ozzFile.getFirstForm());
            formHash = ByteArrays.copy(digest.digest());
            digest.reset();
        }
        ozzFile.getHeader().setDataBlock(formHash);

        if (dataHash == null) {
            digest.update(ozzFile.getFirstData());
            dataHash = ByteArrays.copy(digest.digest());
            digest.reset();
        }
        ozzFile.getHeader().setModiBlock(dataHash);

        if (memoAllowed)
            digest.update(new String("true").getBytes());
        else
            digest.update(new String("false").getBytes());
        digest.update(ozzFile.getFirstModi());

        ozzFile.getHeader()
                .setParamBlock(ByteArrays.copy(digest.digest()));

        digest.reset();

        // Digest of the empty string; chaining it with formHash and dataHash into formBlock means
        // readers verify with a null or empty password.
        digest.update("".getBytes());

        byte[] mt = ByteArrays.copy(digest.digest());

        digest.reset();

        digest.update(mt);
        digest.update(formHash);
        digest.update(dataHash);

        ozzFile.getHeader().setFormBlock(ByteArrays.copy(digest.digest()));

        digest.reset();

    }

    private byte[] defaultModiXml() {
        String defxml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<OZMODI VERSION=\"1.0\">\n" + "<REPORT>\n" + "</REPORT>\n"
                + "</OZMODI>\n";
        return defxml.getBytes();
    }

    private void writeArchive() throws IOException {
        try {
            buildOzzFile();

            // write header
            ByteArrayOutputStream hout = new ByteArrayOutputStream(109);

            // Unlike the readers, the marker and version bytes come first; a reader's stream must
            // already be past them so that it starts at the flags byte.
            hout.write("OZZ".getBytes());
            hout.write(ozzFile.getHeader().getInfo().toBytes());
            hout.write(ozzFile.getHeader().getFlags());
            hout.write(ozzFile.getHeader().getData());

            hout.write(ozzFile.getHeader().getFormBlock());
            hout.write(ozzFile.getHeader().getDataBlock());

            hout.write(ozzFile.getHeader().getModiBlock());
            hout.write(ozzFile.getHeader().getParamBlock());

            // The header is written and flushed before the ZIP stream starts, so the entries
            // follow it directly.
            output.write(hout.toByteArray());
            output.flush();
            hout.close();

            // write data
            // Compressed output stream
            ZipOutputStream out = new ZipOutputStream(output);
            ZipEntry entry = new ZipEntry("a");
            entry.setSize(ozzFile.getFirstForm().length);
            // putNextEntry closes the previous entry, so only the last entry needs the explicit
            // closeEntry.
            out.putNextEntry(entry);
            out.write(ozzFile.getFirstForm());
            entry = new ZipEntry("b");
            entry.setSize(ozzFile.getFirstData().length);
            out.putNextEntry(entry);
            out.write(ozzFile.getFirstData());
            entry = new ZipEntry("c");
            entry.setSize(ozzFile.getFirstModi().length);
            out.putNextEntry(entry);
            out.write(ozzFile.getFirstModi());
            out.closeEntry();
            // Closing the ZIP stream finishes the archive and also closes output and the
            // underlying target.
            out.close();
            output.flush();
            output.close();

        } catch (IOException ex) {
            throw ex;
        }
    }

    public void setPages(Hashtable pages) {
    }

    public void inPutTitle(String title) {
    }
}
