/*
 * Reads a paged OZZ package from a stream and checks it against digests stored in its header
 * before handing it out. Callers set the stream with SetInputStream, then call open() to read the
 * header blocks and the ZIP entries into ozzFile. Last, they call getOZZFile with a password,
 * which recomputes every digest and returns the document only when all of them match. The stream
 * must already be positioned at the flags byte, because readHeader starts reading there. Entries
 * are grouped into pages of three (form, data, modification), and each is stored under its letter
 * plus its page number.
 */
package com.ralreto.ozz.impl;

import com.ralreto.ozz.ByteArrays;
import com.ralreto.ozz.OzzDocument;
import com.ralreto.ozz.OzzException;
import com.ralreto.ozz.FileInfo2;
import com.ralreto.ozz.OzzHeader;
import com.ralreto.sec.MDFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OzzReaderIndexed3 {

    /**
     * The single document that open() fills and getOZZFile returns; SetVersion writes into its
     * header, so the version survives open().
     */
    private OzzDocument ozzFile = new OzzDocument();

    private InputStream input;

    /**
     * Reads header state, so the answer only means something after open() has loaded the flags
     * byte.
     */
    public boolean hasPassword() {
        return ozzFile.getHeader().isEncrypted();
    }

    public OzzHeader getFileHeader() {
        return ozzFile.getHeader();
    }

    public void SetVersion(FileInfo2 version) {
        ozzFile.getHeader().setInfo(version);
    }

    /**
     * verifyPassword either returns true or throws, so a failed check reaches the caller as an
     * OzzException whose code names the failing block: 1 password, 3 form, 4 data, 5 modification.
     */
    public OzzDocument getOZZFile(String password) throws OzzException {
        try {
            if (verifyPassword(password)) {
                return ozzFile;
            }
        } catch (OzzException ex) {
            throw ex;
        }
        return null;
    }

    /**
     * The header has to be read before the entries because both come from the same stream; any
     * IOException is rethrown as an OzzException with code 7.
     */
    public void open() throws OzzException {

        try {
            readHeader();
            readEntries();
        } catch (IOException e) {
            throw new OzzException(e.getMessage(), 7);
        }
    }

    private void readHeader() throws IOException {
        try {

            // read() returns -1 at end of stream, and the cast stores that as the byte value -1
            // instead of failing.
            int flags = input.read();
            ozzFile.getHeader().setFlags(((byte) flags));
            // readFully throws EOFException when fewer than 20 bytes remain, so a truncated header
            // aborts open(); the wrapper adds no buffering, so the ZIP reader created later starts
            // right after the last block.
            DataInputStream din = new DataInputStream(input);

            // Five 20-byte blocks follow the flags byte in a fixed order. As verifyPassword shows,
            // dataBlock holds the form digest, modiBlock the data digest and paramBlock the
            // modification digest.
            byte[] data = new byte[20];
            din.readFully(data);
            ozzFile.getHeader().setData(data);
            byte[] formBlock = new byte[20];
            din.readFully(formBlock);
            ozzFile.getHeader().setFormBlock(formBlock);
            byte[] dataBlock = new byte[20];
            din.readFully(dataBlock);
            ozzFile.getHeader().setDataBlock(dataBlock);

            byte[] modiBlock = new byte[20];
            din.readFully(modiBlock);
            ozzFile.getHeader().setModiBlock(modiBlock);

            byte[] paramBlock = new byte[20];
            din.readFully(paramBlock);
            ozzFile.getHeader().setParamBlock(paramBlock);

        } catch (IOException e) {
            throw e;
        }
    }

    private void readEntries() throws IOException {
        try {
            ZipInputStream zip = new ZipInputStream(input);
            ZipEntry e = null;
            int entries = 0;
            int page = 0;
            int step = 0;
            // Runs until getNextEntry returns null, which marks the end of the archive.
            while ((e = zip.getNextEntry()) != null) {
                int size = (int) e.getSize();

                int start = e.getName().indexOf("a");
                // Names are matched by containment in the order a, b, c, so a name holding both
                // "a" and "b" counts as form; a name matching none is skipped but still advances
                // step.
                if (e.getName().indexOf("a") >= 0) {
                    ozzFile.putForm("a" + page, readEntryBytes(zip, size));
                } else if (e.getName().indexOf("b") >= 0) {
                    ozzFile.putData("b" + page, readEntryBytes(zip, size));
                } else if (e.getName().indexOf("c") >= 0) {
                    ozzFile.putModi("c" + page, readEntryBytes(zip, size));
                }
                // Every third entry closes a page: six entries give a0, b0, c0, then a1, b1, c1,
                // whatever order each group of three arrives in.
                step++;
                if (step % 3 == 0) {
                    page++;
                    step = 0;
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Recomputes each header digest from the password and the loaded content and throws at the
     * first mismatch, so it returns true only when all four match.
     */
    private boolean verifyPassword(String password) throws OzzException {
        byte[] hash;
        if (password == null) {
            password = "";
        }
        MessageDigest paramDigest = MDFactory.newMessageDigest();

        // getBytes uses the platform default charset, so the bytes hashed for a non-ASCII password
        // depend on the platform.
        paramDigest.update(password.getBytes());

        // The password digest is hashed again together with dataBlock and modiBlock, and the
        // result must equal formBlock. For example, OzzWriter stores the digest built from an
        // empty-string digest, so a null or empty password passes here.
        hash = ByteArrays.copy(paramDigest.digest());

        paramDigest.reset();
        paramDigest.update(hash);

        paramDigest.update(ozzFile.getHeader().getDataBlock());
        paramDigest.update(ozzFile.getHeader().getModiBlock());

        if (!MessageDigest.isEqual(ozzFile.getHeader().getFormBlock(),
                paramDigest.digest())) {
            throw new OzzException(
                    "Password is incorrect or file is corrupt.",
                    1);
        }
        paramDigest.reset();
        // The form bytes gathered by readEntries must hash to dataBlock.
        paramDigest.update(ozzFile.getForm());
        if (!MessageDigest.isEqual(ozzFile.getHeader().getDataBlock(),
                paramDigest.digest())) {
            throw new OzzException(
                    "Form file or modification file of OZZ\n"
                            + "is edited form out side or file is corrupt.",
                    3);
        }
        paramDigest.reset();
        paramDigest.update(ozzFile.getData());
        if (!MessageDigest.isEqual(ozzFile.getHeader().getModiBlock(),
                paramDigest.digest())) {
            throw new OzzException(
                    "Data file of OZZ is edited form out side or file is corrupt.",
                    4);
        }
        paramDigest.reset();

        // The compressed flag is hashed as the text "true" or "false" ahead of the modification
        // bytes, so changing only the flags byte also fails this check.
        if (ozzFile.getHeader().isCompressed())
            paramDigest.update(new String("true").getBytes());
        else
            paramDigest.update(new String("false").getBytes());

        paramDigest.update(ozzFile.getModi());

        if (!MessageDigest.isEqual(ozzFile.getHeader().getParamBlock(),
                paramDigest.digest())) {
            throw new OzzException(
                    "Modification file of OZZ is edited form out side or file is corrupt.",
                    5);
        }

        paramDigest.reset();

        return true;
    }

    /**
     * Reads the current entry to its end; the size argument only sets the chunk size, which is
     * clamped to 10000 when the size is unknown (-1), zero or larger. For example, a size of 25000
     * gives a 10000-byte buffer that is filled over several reads.
     */
    private byte[] readEntryBytes(ZipInputStream zip, int size) {
        int numread = 0;
        int totalnumread = 0;
        int chunksize = size;
        if (chunksize <= 0 || chunksize > 10000)
            chunksize = 10000;

        byte[] buf = new byte[chunksize];
        byte[] all = new byte[0];
        try {
            // Each pass copies the collected bytes into a new array grown by that read; read
            // returns -1 at the end of the current entry, not at the end of the archive.
            while ((numread = zip.read(buf)) >= 0) {
                totalnumread += numread;
                byte[] tmpall = new byte[totalnumread];
                if (all.length > 0)
                    System.arraycopy(all, 0, tmpall, 0, all.length);
                if (numread > 0)
                    System.arraycopy(buf, 0, tmpall, all.length, numread);
                all = tmpall;
            }
        } catch (java.lang.Exception ex) {
        }
        // If an exception ended the loop, the bytes collected before it are returned without any
        // error.
        return all;
    }

    /**
     * Must be called before open(); every read goes straight to this stream.
     */
    public void SetInputStream(InputStream input) {
        this.input = input;
    }
}
