/*
 * Moves byte payloads between plain streams and the framework's data streams using a
 * length-prefixed framing: an int byte count followed by that many bytes, optionally gzipped.
 * Writers such as writeItem and writeZipItem buffer the whole payload in memory first, because the
 * count must be written before the bytes. Readers such as readItem and readZipItem read the count,
 * pull exactly that many bytes through readFully, and return an in-memory stream. On both sides a
 * zero count stands for a null or empty item. Property sets travel as a count plus name/value
 * string pairs, and there are also helpers for hex decoding and file copying.
 */
package oz.util;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Stream, GZIP, Properties 입출력과 파일복사 유틸리티.
 */
public class StreamUtil {

    /**
     * Shared logger whose category is built from the framework log version plus a fixed suffix;
     * the item methods log frame sizes at debug level.
     */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZStream");

    /**
     * Reads an int length followed by that many bytes.
     * @param input stream to read from
     * @return bytes read
     * @throws IOException
     */
    public static byte[] readBytes(OZDataInputStream input) throws IOException {
        // The count is used as read; a negative value makes readFully throw instead of allocating.
        int len = input.readInt();
        return readFully(input, len);
    }

    /**
     * Reads exactly size bytes, looping because one read may return fewer than requested. The
     * chunk is capped at 8192 bytes, so a large declared size does not allocate a huge buffer up
     * front; the output grows only as bytes actually arrive. A size of 0 skips the loop and
     * returns an empty array. Example: size 20000 is read in chunks of at most 8192, 8192 and
     * 3616.
     */
    private static byte[] readFully(OZDataInputStream dis, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid item size: " + size);
        }
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int count = dis.read(chunk, 0, Math.min(chunk.length, remaining));
            // A -1 before the count is reached means the sender supplied fewer bytes than its
            // length prefix promised; the message reports how many arrived.
            if (count < 0) {
                throw new EOFException("Unexpected end of stream: " + (size - remaining) + " of " + size + " bytes read.");
            }
            bos.write(chunk, 0, count);
            remaining -= count;
        }
        return bos.toByteArray();
    }

    /**
     * Copies bytes from InputStream to OutputStream.
     * @param input InputStream to copy
     * @param output OutputStream to copy to
     * @return Number of bytes actually copied
     * @throws IOException when I/O exception occurs
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 2048-byte steps until end of stream and returns the total; neither stream is
        // flushed or closed here, so the caller owns both.
        byte[] buffer = new byte[2048];
        int bytesRead, bytesCount = 0;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            bytesCount += bytesRead;
        }
        return bytesCount;
    }

    /**
     * Closes InputStream suppressing any possible exception.
     * @param in InputStream to close.
     */
    public static void closeQuietly(InputStream in) {
        // Null is accepted, so this can sit in a finally block for a stream that may never have
        // been opened.
        try {
            if (null != in) {
                in.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Closes OutputStream suppressing any possible exception.
     * @param out OutputStream to close.
     */
    public static void closeQuietly(OutputStream out) {
        try {
            if (null != out) {
                out.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Writes a gzipped frame: the input is compressed fully into memory first because the
     * compressed length must come before the bytes. A null stream becomes a bare 0 count, which
     * readZipItem turns back into an empty stream. gzip closes the input stream.
     */
    public static void writeZipItem(OZDataOutputStream dos, InputStream is) throws IOException {
        if(is == null) {
            cat.debug("write zip Item stream null.");
            dos.writeInt(0);
            return;
        }

        ByteArrayOutputStream zipBos = new ByteArrayOutputStream();
        gzip(is, zipBos);
        // Closing a ByteArrayOutputStream has no effect, so its size and contents are still valid
        // after gzip has closed the gzip stream around it.
        dos.writeInt(zipBos.size());
        zipBos.writeTo(dos);
        cat.debug("write Item zip size = "+zipBos.size());
    }

    /**
     * The item body of protocol version 20060526 on: an int byte count and the gzipped bytes.
     */
    public static void writeStreamData(OZDataOutputStream dos, InputStream is) throws IOException {
        writeZipItem(dos, is);
    }

    /**
     * Counterpart of writeStreamData; reads a frame in the layout writeZipItem produces.
     */
    public static InputStream readStreamData(OZDataInputStream dis) throws IOException {
        return readZipItem(dis);
    }

    /**
     * Compresses fromIs into toOs until end of input, then closes fromIs and the gzip stream,
     * which also closes toOs. The close writes the gzip trailer, so the output is complete only
     * after this returns. Read and write failures are rethrown, but a failure while closing is
     * swallowed.
     */
    public static void gzip(final InputStream fromIs, OutputStream toOs) throws IOException {
        GZIPOutputStream zos = null;
        byte[] buffer = new byte[1024];
        int count = 0;

        try {
            zos = new GZIPOutputStream(toOs);
            while ((count = fromIs.read(buffer)) >= 0) {
                zos.write(buffer, 0, count);
            }
            zos.flush();

        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if(fromIs != null) fromIs.close();
                if(zos != null) zos.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * A zero count returns an empty stream without going through gzip, since zero bytes are not
     * valid gzip data. Otherwise the compressed bytes are read in full and inflated entirely into
     * memory.
     */
    public static InputStream readZipItem(OZDataInputStream dis) throws IOException {
        int size = dis.readInt();
        if(size != 0) {
            InputStream zipDis = readFixedItem(dis, size);
            return gunzip(zipDis);
        } else {
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    /**
     * Inflates all of fromIs into memory and returns a new in-memory stream over the result, so
     * the caller does not have to keep fromIs open. Corrupt or truncated gzip data surfaces as an
     * IOException.
     */
    public static InputStream gunzip(final InputStream fromIs) throws IOException {
        ByteArrayOutputStream bos = null;
        byte[] buffer = new byte[1024];
        int count = 0;

        try {
            bos = new ByteArrayOutputStream();
            GZIPInputStream zis = new GZIPInputStream(fromIs);
            while ((count = zis.read(buffer)) >= 0) {
                bos.write(buffer, 0, count);
            }

            bos.flush();
            return new ByteArrayInputStream(bos.toByteArray(), 0, bos.size());
        } catch (IOException e) {
            throw e;
        } finally {
            try{bos.close();} catch(Exception e){}
        }
    }

    /**
     * @param fromIs
     * @param toOs
     * return int continuously reading datasize.
     * @throws IOException
     */
    public static int gunzipTo(final InputStream fromIs, final OutputStream toOs) throws IOException {
        // Writes inflated bytes straight to toOs without buffering them all, and returns the
        // number of uncompressed bytes written. Closing the gzip stream in finally also closes
        // fromIs; toOs is flushed but left open.
        GZIPInputStream zis = null;
        byte[] buffer = new byte[1024];
        int count = 0;
        int size = 0;

        try {
            zis = new GZIPInputStream(fromIs);
            while ((count = zis.read(buffer)) >= 0) {
                toOs.write(buffer, 0, count);
                size += count;
            }
            toOs.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            if(zis != null) zis.close();
        }

        return size;
    }

    /**
     * For callers that have already read the length prefix, as readZipItem does.
     */
    public static InputStream readFixedItem(OZDataInputStream dis, int size) throws IOException {
        byte[] buff = readFully(dis, size);
        cat.debug("read Item size = "+size);
        return new ByteArrayInputStream(buff);
    }

    /**
     * Reads an uncompressed frame as written by writeItem; a 0 count gives an empty stream.
     */
    public static InputStream readItem(OZDataInputStream dis) throws IOException {
        int size = dis.readInt();
        byte[] buff = readFully(dis, size);
        cat.debug("read Item size = "+size);
        return new ByteArrayInputStream(buff);
    }

    /**
     * The payload is a ZIP archive rather than the gzip data of readZipItem. With isZip set, only
     * the first entry is extracted into memory; an archive with no entries yields an empty stream.
     * Without isZip, the bytes are returned as read.
     */
    public static InputStream readItemOptionalZip(OZDataInputStream dis, boolean isZip) throws IOException {
        int nBufLength = dis.readInt();

        byte[] bufData = readFully(dis, nBufLength);
        if( isZip)
        {
            ZipInputStream zipIS = new ZipInputStream(new ByteArrayInputStream(bufData, 0, nBufLength));
            zipIS.getNextEntry();

            final int BUF_SIZE = 2048;
            int count = -1;
            byte[] data = new byte[BUF_SIZE];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((count = zipIS.read(data, 0, BUF_SIZE)) != -1)
            {
                baos.write(data, 0, count);
            }
            zipIS.closeEntry();
            zipIS.close();
            baos.flush();
            baos.close();
            return new ByteArrayInputStream(baos.toByteArray());

        }
        else
        {
            return new ByteArrayInputStream(bufData);
        }
    }

    /**
     * Buffers the whole input so its length can be written first, then writes the count and bytes,
     * then closes the input. A null stream and an empty stream both produce a 0 count, so a reader
     * sees them the same way.
     */
    public static void writeItem(OZDataOutputStream dos, InputStream is) throws IOException {
        if(is == null) {
            cat.debug("write Item stream null.");
            dos.writeInt(0);
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buff = new byte[1024];
        int count = 0;
        while((count = is.read(buff)) >= 0) {
            bos.write(buff, 0, count);
        }
        cat.debug("write Item size = "+bos.size());

        if(bos.size() == 0){
            cat.debug("file contents is empty.");
        }

        dos.writeInt(bos.size());
        bos.writeTo(dos);
        is.close();
    }

    /**
     * Reads all bytes from buffered stream, wraps it, then closes it.
     *
     * @param is InputStream to read bytes from
     * @return bytes read, or null on failure
     */
    public static byte[] readAllBytes(InputStream is) {
        // Any Throwable, including an Error raised while reading, is turned into a null return, so
        // callers must check for null.
        BufferedInputStream bufis = new BufferedInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[10000];
        int i=0;

        try{
            while ((i = bufis.read(buff)) >= 0) {
                bos.write(buff, 0, i);
            }
            bufis.close();
        }catch(Throwable e){
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * Decodes pairs of hex digit characters, high nibble first; the output length is src.length /
     * 2, so an odd trailing character is ignored. Example: the characters 'f','f' give 15<<4 | 15
     * = 255, which the next step shifts to -1.
     */
    public static byte[] hexToBytes(byte[] src) {
        byte[] dump = new byte[src.length / 2];
        int temp;

        for (int i = 0; i < dump.length; i++) {
            temp = (Character.digit((char) src[i * 2], 16) << 4) | Character.digit((char) src[i * 2 + 1], 16);
            // Maps 128..255 into the signed byte range -128..-1.
            if(temp > 127) temp -= 256;
            dump[i] = (byte) temp;
        }

        return dump;
    }

    /**
     * Writes the entry count, then each name and value in propertyNames() order; a missing value
     * is written as an empty string. readProperties reads back exactly this layout.
     */
    public static void writeProperties(OZDataOutputStream dos, SortProperties props) throws IOException {
        Vector pNames = props.propertyNames();
        dos.writeInt(props.size());

        String name = "";
        String value = "";
        for (int i = 0; i < pNames.size(); i++) {
            name = (String) pNames.elementAt(i);
            value = props.getProperty(name, "");
            dos.writeString(name);
            dos.writeString(value);
        }
    }

    /**
     * A zero or negative count runs no iterations and returns an empty set.
     */
    public static SortProperties readProperties(OZDataInputStream dis) throws IOException {
        int propCount = dis.readInt();
        SortProperties props = new SortProperties();

        String name = "";
        String value = "";
        for(int i=0; i<propCount; i++) {
            name = dis.readString();
            value = dis.readString();
            props.setProperty(name, value);
        }

        return props;
    }

    /**
     * 파일을 치환한다.
     * @param sourceFile
     * @param targetFile
     * @return
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        // Copies the file byte for byte, replacing any existing target contents. A failure is
        // logged and returned as false rather than thrown. The flush inside the loop pushes each
        // 4096-byte block out as soon as it is copied.
        try{
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));

            int read = 0;
            byte[] buff = new byte[4096];
            while((read = bis.read(buff, 0, buff.length)) != -1) {
                bos.write(buff, 0, read);
                bos.flush();
            }

            bos.close();
    		bis.close();

        	return true;
        }catch(Exception e){
        	cat.error("Fail to replace ["+targetFile.getName()+"] file to Scheduler Repository. "+e.getMessage());
        	return false;
        }
    }
}
