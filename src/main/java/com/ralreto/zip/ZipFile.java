package com.ralreto.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads a zip archive through its central directory, decrypting entries that were written with
 * the zip format's traditional password encryption (see setPassword).
 */
public class ZipFile {

    private static final int LOCAL_HEADER_SIG = 0x04034b50;
    private static final int CENTRAL_HEADER_SIG = 0x02014b50;
    private static final int END_SIG = 0x06054b50;

    private final RandomAccessFile file;
    private final List entries = new ArrayList();
    private byte[] password = null;

    public ZipFile(File zip) throws IOException {
        file = new RandomAccessFile(zip, "r");
        try {
            // On failure the file is closed here, since no object is returned to close it.
            readCentralDirectory();
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    /**
     * The password of the encrypted entries.
     */
    public void setPassword(byte[] password) {
        this.password = password;
    }

    /**
     * The entries (ZipEntry) in the order of the central directory.
     */
    public Iterator getEntriesIterator() {
        return entries.iterator();
    }

    /**
     * The entry's data, decrypted and inflated. A wrong or missing password for an encrypted
     * entry gives a ZipException.
     */
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        Zlist r = entry.record;
        if (r == null)
            throw new ZipException("not an entry of this file: " + entry.getName());
        byte[] local = new byte[30];
        // The offset is an unsigned 32-bit field held in an int, hence the mask.
        file.seek(r.localHeaderOffset & 0xffffffffL);
        file.readFully(local);
        if (readInt(local, 0) != LOCAL_HEADER_SIG)
            throw new ZipException("invalid local header: " + entry.getName());
        // The local header's own name and extra lengths are used, since its extra field can differ
        // in size from the central one.
        long dataOffset = (r.localHeaderOffset & 0xffffffffL) + 30 + readShort(local, 26) + readShort(local, 28);
        byte[] data = new byte[(int) r.compressedSize];
        file.seek(dataOffset);
        file.readFully(data);

        int off = 0;
        if ((r.flags & 1) != 0) {
            if (password == null || data.length < 12)
                throw new ZipException("password required: " + entry.getName());
            ZipCipher cipher = new ZipCipher(password);
            // The whole entry is decrypted from its first byte, since each key depends on all
            // bytes before it.
            cipher.decrypt(data, 0, data.length);
            // with a data descriptor (flag bit 3) the check byte is the high byte of the time
            int check = (r.flags & 8) != 0 ? (r.modTime >>> 8) & 0xff : (r.crc >>> 24) & 0xff;
            // One check byte lets a wrong password through about once in 256; the inflater or the
            // CRC check below then catches it.
            if ((data[11] & 0xff) != check)
                throw new ZipException("wrong password: " + entry.getName());
            off = 12;
        }
        byte[] plain;
        if (r.method == ZipEntry.STORED) {
            plain = new byte[data.length - off];
            System.arraycopy(data, off, plain, 0, plain.length);
        } else if (r.method == ZipEntry.DEFLATED) {
            plain = inflate(data, off, r.uncompressedSize);
        } else {
            throw new ZipException("unsupported compression method " + r.method + ": " + entry.getName());
        }
        if (ZipCipher.crc(plain, 0, plain.length) != r.crc)
            throw new ZipException("invalid entry CRC: " + entry.getName());
        return new ByteArrayInputStream(plain);
    }

    public void close() throws IOException {
        file.close();
    }

    private static byte[] inflate(byte[] data, int off, int size) throws IOException {
        // nowrap: zip entries hold raw deflate data without the zlib header and checksum.
        Inflater inflater = new Inflater(true);
        inflater.setInput(data, off, data.length - off);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(size, 64));
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Ends on truncated input instead of looping forever; the short result then fails
                // the CRC check.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                bos.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new ZipException(e.getMessage());
        } finally {
            inflater.end();
        }
        return bos.toByteArray();
    }

    private void readCentralDirectory() throws IOException {
        long length = file.length();
        // The end record is 22 bytes and may be followed by a comment of up to 0xffff bytes, so
        // only this tail can hold it.
        int tail = (int) Math.min(length, 22 + 0xffff);
        byte[] buf = new byte[tail];
        file.seek(length - tail);
        file.readFully(buf);
        int end = -1;
        for (int i = tail - 22; i >= 0; i--) {
            if (readInt(buf, i) == END_SIG) {
                end = i;
                break;
            }
        }
        if (end < 0)
            throw new ZipException("not a zip file");
        // Offsets 10, 12 and 16 of the end record: total entry count, directory size and directory
        // start.
        int count = readShort(buf, end + 10);
        long size = readInt(buf, end + 12) & 0xffffffffL;
        long start = readInt(buf, end + 16) & 0xffffffffL;

        byte[] dir = new byte[(int) size];
        file.seek(start);
        file.readFully(dir);
        int pos = 0;
        Zlist previous = null;
        for (int i = 0; i < count; i++) {
            if (readInt(dir, pos) != CENTRAL_HEADER_SIG)
                throw new ZipException("invalid central directory");
            Zlist r = new Zlist();
            r.versionMadeBy = readShort(dir, pos + 4);
            r.versionNeeded = readShort(dir, pos + 6);
            r.flags = readShort(dir, pos + 8);
            r.method = readShort(dir, pos + 10);
            r.modTime = readShort(dir, pos + 12);
            r.modDate = readShort(dir, pos + 14);
            r.crc = readInt(dir, pos + 16);
            r.compressedSize = readInt(dir, pos + 20) & 0xffffffffL;
            r.uncompressedSize = readInt(dir, pos + 24);
            r.nameLength = readShort(dir, pos + 28);
            r.extraLength = readShort(dir, pos + 30);
            r.commentLength = readShort(dir, pos + 32);
            r.diskStart = readShort(dir, pos + 34);
            r.internalAttributes = readShort(dir, pos + 36);
            r.externalAttributes = readInt(dir, pos + 38);
            r.localHeaderOffset = readInt(dir, pos + 42);
            r.nameBytes = new byte[r.nameLength];
            System.arraycopy(dir, pos + 46, r.nameBytes, 0, r.nameLength);
            r.entryIndex = i;
            // 46 fixed bytes, then name, extra field and comment; a 5-byte name with neither
            // advances pos by 51.
            pos += 46 + r.nameLength + r.extraLength + r.commentLength;

            // names are UTF-8 where flag bit 11 says so, else the platform's charset
            Charset cs = (r.flags & 0x800) != 0 ? Charset.forName("UTF-8") : Charset.defaultCharset();
            ZipEntry entry = new ZipEntry(new String(r.nameBytes, cs));
            // Methods other than STORED show as DEFLATED here; getInputStream still rejects them
            // by the raw method.
            entry.setMethod(r.method == ZipEntry.STORED ? ZipEntry.STORED : ZipEntry.DEFLATED);
            entry.setTime(dosToJavaTime(r.modDate, r.modTime));
            entry.setCrc(r.crc & 0xffffffffL);
            entry.setSize(r.uncompressedSize & 0xffffffffL);
            entry.setCompressedSize(r.compressedSize);
            entry.record = r;
            entries.add(entry);
            if (previous != null)
                previous.next = r;
            previous = r;
        }
    }

    private static long dosToJavaTime(int date, int time) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Year counts from 1980, months from 1 where Calendar counts from 0, and seconds are
        // stored halved.
        c.set(((date >> 9) & 0x7f) + 1980, ((date >> 5) & 0x0f) - 1, date & 0x1f,
                (time >> 11) & 0x1f, (time >> 5) & 0x3f, (time & 0x1f) << 1);
        return c.getTimeInMillis();
    }

    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] b, int off) {
        // Values from 0x80000000 come out negative; callers mask with 0xffffffffL where they need
        // them unsigned.
        return readShort(b, off) | (readShort(b, off + 2) << 16);
    }
}
