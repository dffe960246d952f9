package com.ralreto.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.zip.Deflater;
import java.util.zip.ZipException;

/**
 * Writes a zip archive whose entries are encrypted with the zip format's traditional password
 * encryption once setPassword has been called. Each entry is held in memory until closeEntry,
 * then written with its sizes and CRC in the local header.
 */
public class ZipOutputStream extends OutputStream {

    private static final int LOCAL_HEADER_SIG = 0x04034b50;
    private static final int CENTRAL_HEADER_SIG = 0x02014b50;
    private static final int END_SIG = 0x06054b50;
    private static final int UTF8_FLAG = 0x800;

    private final OutputStream out;
    private final Charset nameCharset;
    private byte[] password = null;

    private ZipEntry current = null;
    private ByteArrayOutputStream entryData = null;
    private Zlist first = null;
    private Zlist last = null;
    private int entryCount = 0;
    private long written = 0;
    private boolean closed = false;
    private final SecureRandom random = new SecureRandom();

    /**
     * Entry names are written in UTF-8.
     */
    public ZipOutputStream(OutputStream out) {
        this.out = out;
        this.nameCharset = Charset.forName("UTF-8");
    }

    /**
     * Entry names are written in the named charset.
     */
    public ZipOutputStream(OutputStream out, String encoding) throws IOException {
        this.out = out;
        try {
            this.nameCharset = Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new java.io.UnsupportedEncodingException(encoding);
        }
    }

    /**
     * Entries put after this call are encrypted with the password; null writes them plain.
     */
    public void setPassword(byte[] password) {
        this.password = password;
    }

    public void putNextEntry(ZipEntry entry) throws IOException {
        if (closed)
            throw new IOException("Stream closed");
        // Putting a new entry closes the open one, so callers may skip closeEntry.
        if (current != null)
            closeEntry();
        current = entry;
        entryData = new ByteArrayOutputStream();
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (current == null)
            throw new ZipException("no current ZIP entry");
        // Bytes are only buffered; nothing reaches out until closeEntry.
        entryData.write(b, off, len);
    }

    /**
     * Compresses and, with a password, encrypts the entry's data and writes the entry.
     */
    public void closeEntry() throws IOException {
        if (current == null)
            return;
        byte[] data = entryData.toByteArray();
        Zlist record = new Zlist();
        record.versionMadeBy = 20;
        record.versionNeeded = 20;
        record.nameBytes = current.getName().getBytes(nameCharset);
        record.nameLength = record.nameBytes.length;
        record.extraBytes = new byte[0];
        record.commentBytes = new byte[0];
        // Bit 11 marks names as UTF-8; other charsets leave it clear and ZipFile then falls back
        // to the platform charset.
        record.flags = "UTF-8".equals(nameCharset.name()) ? UTF8_FLAG : 0;
        // An entry with no method set is deflated; directories are always stored.
        record.method = current.getMethod() == ZipEntry.STORED || current.isDirectory() ? ZipEntry.STORED : ZipEntry.DEFLATED;
        long time = current.getTime() == -1 ? System.currentTimeMillis() : current.getTime();
        setDosTime(record, time);
        record.crc = ZipCipher.crc(data, 0, data.length);
        record.uncompressedSize = data.length;
        record.externalAttributes = current.isDirectory() ? 0x10 : 0;

        byte[] stored = record.method == ZipEntry.DEFLATED ? deflate(data) : data;
        // Directories stay plain even with a password.
        if (password != null && !current.isDirectory()) {
            record.flags |= 1;
            ZipCipher cipher = new ZipCipher(password);
            byte[] encrypted = new byte[12 + stored.length];
            // The first 11 header bytes are random so equal entries under one password encrypt
            // differently; ZipFile compares byte 11 with the CRC's high byte, as bit 3 is never
            // set here.
            random.nextBytes(encrypted);
            // the last byte of the encryption header lets a reader check the password
            encrypted[11] = (byte) (record.crc >>> 24);
            System.arraycopy(stored, 0, encrypted, 12, stored.length);
            cipher.encrypt(encrypted, 0, encrypted.length);
            stored = encrypted;
        }
        // The stored size includes the 12-byte header; an encrypted 100-byte deflated entry is
        // recorded as 112.
        record.compressedSize = stored.length;
        record.localHeaderOffset = (int) written;

        // Sizes and CRC are known here, so they go into the local header and no data descriptor
        // follows.
        writeInt(LOCAL_HEADER_SIG);
        writeShort(record.versionNeeded);
        writeShort(record.flags);
        writeShort(record.method);
        writeShort(record.modTime);
        writeShort(record.modDate);
        writeInt(record.crc);
        writeInt((int) record.compressedSize);
        writeInt(record.uncompressedSize);
        writeShort(record.nameLength);
        // No extra field is written, matching the zero extra length ZipFile then adds to the data
        // offset.
        writeShort(0);
        writeBytes(record.nameBytes);
        writeBytes(stored);

        if (last == null)
            first = record;
        else
            last.next = record;
        last = record;
        record.entryIndex = entryCount++;
        current = null;
        entryData = null;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Ends the open entry, writes the central directory and closes the underlying stream.
     */
    public void close() throws IOException {
        if (closed)
            return;
        closeEntry();
        long start = written;
        for (Zlist r = first; r != null; r = r.next) {
            writeInt(CENTRAL_HEADER_SIG);
            writeShort(r.versionMadeBy);
            writeShort(r.versionNeeded);
            writeShort(r.flags);
            writeShort(r.method);
            writeShort(r.modTime);
            writeShort(r.modDate);
            writeInt(r.crc);
            writeInt((int) r.compressedSize);
            writeInt(r.uncompressedSize);
            writeShort(r.nameLength);
            // Extra length, comment length, disk number and internal attributes are all zero.
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeInt(r.externalAttributes);
            writeInt(r.localHeaderOffset);
            writeBytes(r.nameBytes);
        }
        long size = written - start;
        writeInt(END_SIG);
        writeShort(0);
        writeShort(0);
        // Entry count on this disk and in total; the field holds at most 65535.
        writeShort(entryCount);
        writeShort(entryCount);
        writeInt((int) size);
        writeInt((int) start);
        writeShort(0);
        // Marked closed before flushing, so a second close returns at once even if this one fails
        // below.
        closed = true;
        out.flush();
        out.close();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            bos.write(buf, 0, n);
        }
        deflater.end();
        return bos.toByteArray();
    }

    private static void setDosTime(Zlist record, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        if (year < 1980) {
            // Times before 1980 cannot be expressed and become midnight, January 1, 1980.
            record.modDate = (1 << 5) | 1;
            record.modTime = 0;
            return;
        }
        record.modDate = ((year - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
        // Seconds are halved: 13:45:27 gives (13 << 11) | (45 << 5) | 13 = 28077 and reads back as
        // 13:45:26.
        record.modTime = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) >> 1);
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
        written += 2;
    }

    private void writeInt(int v) throws IOException {
        writeShort(v & 0xffff);
        writeShort((v >>> 16) & 0xffff);
    }

    private void writeBytes(byte[] b) throws IOException {
        out.write(b, 0, b.length);
        written += b.length;
    }
}
