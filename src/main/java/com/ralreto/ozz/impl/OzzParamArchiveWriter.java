package com.ralreto.ozz.impl;

import com.ralreto.ozz.ByteArrays;
import com.ralreto.ozz.FileInfo2;
import com.ralreto.ozz.OzzDocument;
import com.ralreto.ozz.OzzException;
import com.ralreto.ozz.OzzHeader;
import com.ralreto.sec.MDFactory;
import com.ralreto.util.OZStreamUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes an ozz document with a parameter block, the layout that OzzReaderIndexed4 reads: "OZZ",
 * the version, the flags, six 20-byte hashes (data, password, form, data, modi, param), then a
 * zip of the entries a (form), b (data), c (modi) and d (parameters).
 */
public class OzzParamArchiveWriter {

    private FileInfo2 version = new FileInfo2(1, 1, 1, 1);

    private InputStream formInput;

    private InputStream dataInput;

    private InputStream modiInput;

    private InputStream paramInput;

    private boolean memoAllowed = false;

    public void setInputs(InputStream formIn, InputStream dataIn) {
        formInput = formIn;
        dataInput = dataIn;
    }

    public void setModiInput(InputStream modiIn) {
        modiInput = modiIn;
    }

    public void setParamInput(InputStream paramIn) {
        paramInput = paramIn;
    }

    public void setMemoAllowed(boolean memo) {
        memoAllowed = memo;
    }

    /**
     * Writes the document to target; a non-empty password marks it encrypted and must be given
     * to open it again.
     */
    public boolean save(OutputStream target, String password) throws OzzException {
        // A null password counts as none: the document is not marked encrypted, and the empty
        // password is still hashed.
        if (password == null)
            password = "";
        try {
            OzzDocument ozzFile = buildOzzFile(password);
            BufferedOutputStream output = new BufferedOutputStream(target);
            OzzHeader header = ozzFile.getHeader();

            ByteArrayOutputStream hout = new ByteArrayOutputStream(128);
            // The fields follow in the order the class comment lists; moving one shifts every
            // later field.
            hout.write("OZZ".getBytes());
            hout.write(header.getInfo().toBytes());
            hout.write(header.getFlags());
            hout.write(header.getData());
            hout.write(header.getFormBlock());
            hout.write(header.getDataBlock());
            hout.write(header.getModiBlock());
            hout.write(header.getParamBlock());
            hout.write(header.getPageBlock());
            output.write(hout.toByteArray());

            // The zip's offsets count from its own first byte, which comes after the header, not
            // from the start of target.
            ZipOutputStream out = new ZipOutputStream(output);
            writeEntry(out, "a", ozzFile.getFirstForm());
            writeEntry(out, "b", ozzFile.getFirstData());
            writeEntry(out, "c", ozzFile.getFirstModi());
            writeEntry(out, "d", ozzFile.getParams());
            // finish rather than close leaves target open for the caller; the flush pushes out
            // what the buffer still holds.
            out.finish();
            output.flush();
            return true;
        } catch (IOException ex) {
            throw new OzzException(ex.getMessage(), 7);
        } catch (UncheckedIOException ex) {
            // A stream that readAll cannot read arrives here; both kinds of failure map to code 7.
            throw new OzzException(ex.getCause().getMessage(), 7);
        }
    }

    private void writeEntry(ZipOutputStream out, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setSize(bytes.length);
        out.putNextEntry(entry);
        out.write(bytes);
        out.closeEntry();
    }

    private static byte[] readAll(InputStream in) {
        // A stream that was never set gives an empty entry, which is still written and hashed.
        if (in == null)
            return new byte[0];
        byte[] bytes = OZStreamUtil.getBytes(in);
        if (bytes == null)
            throw new UncheckedIOException(new IOException("input stream could not be read"));
        return bytes;
    }

    private OzzDocument buildOzzFile(String password) {
        OzzDocument ozzFile = new OzzDocument();
        ozzFile.setFormData(readAll(formInput));
        ozzFile.setData(readAll(dataInput));
        ozzFile.setModi(readAll(modiInput));
        ozzFile.putParam("d0", readAll(paramInput));

        OzzHeader header = ozzFile.getHeader();
        header.setInfo(version);
        // Only this flag and a hash of the password reach the header, never the password itself.
        header.setEncrypted(password.length() > 0);
        header.setCompressed(memoAllowed);

        MessageDigest digest = MDFactory.newMessageDigest();
        digest.update("Sample Co., LTD. For OZZ Editor #1".getBytes());
        header.setData(ByteArrays.copy(digest.digest()));

        digest.reset();
        digest.update(ozzFile.getFirstForm());
        byte[] formHash = ByteArrays.copy(digest.digest());
        header.setDataBlock(formHash);

        digest.reset();
        digest.update(ozzFile.getFirstData());
        byte[] dataHash = ByteArrays.copy(digest.digest());
        header.setModiBlock(dataHash);

        digest.reset();
        // The memo setting is hashed together with the modi block, so the same modi bytes hash
        // differently with memo on and off.
        digest.update((memoAllowed ? "true" : "false").getBytes());
        digest.update(ozzFile.getFirstModi());
        header.setParamBlock(ByteArrays.copy(digest.digest()));

        digest.reset();
        digest.update(ozzFile.getParams());
        byte[] paramHash = ByteArrays.copy(digest.digest());
        header.setPageBlock(paramHash);

        digest.reset();
        digest.update(password.getBytes());
        byte[] passwordHash = ByteArrays.copy(digest.digest());

        // This hash combines the password, form, data and param hashes in that order; the modi
        // hash is not part of it.
        digest.reset();
        digest.update(passwordHash);
        digest.update(formHash);
        digest.update(dataHash);
        digest.update(paramHash);
        header.setFormBlock(ByteArrays.copy(digest.digest()));
        return ozzFile;
    }
}
