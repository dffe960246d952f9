package oz.server.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the parts of a multipart (RFC 2046) request body: findBoundary moves to the first part,
 * getHeaders returns a part's header block, writeContent copies its body and nextPart moves on to
 * the following part. The body is read into memory when the stream is built.
 */
public class MultipartStream {
    private static final byte[] CRLF = { '\r', '\n' };
    private static final byte[] HEADER_END = { '\r', '\n', '\r', '\n' };

    private final byte[] data;
    private final byte[] delimiter;
    private int pos = 0;

    /**
     * @param input the request body
     * @param boundary the boundary of the content type header, without the leading "--"
     */
    public MultipartStream(InputStream input, byte[] boundary) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads to end of stream before any parsing, so the whole body must fit in memory.
        while ((n = input.read(buf)) > 0)
            all.write(buf, 0, n);
        data = all.toByteArray();

        // The delimiter is "--" followed by the boundary, so boundary "xyz" gives "--xyz".
        delimiter = new byte[boundary.length + 2];
        delimiter[0] = '-';
        delimiter[1] = '-';
        System.arraycopy(boundary, 0, delimiter, 2, boundary.length);
    }

    /**
     * Skips the preamble up to the first boundary line.
     * @return true when a first part follows, false when there is no boundary or the body ends
     */
    public boolean findBoundary() throws IOException {
        int i = indexOf(delimiter, pos);
        if (i < 0)
            return false;
        pos = i + delimiter.length;
        return readBoundaryEnd();
    }

    /**
     * Moves past the boundary that ended the last part's content.
     * @return true when another part follows, false after the closing boundary
     */
    public boolean nextPart() throws IOException {
        return readBoundaryEnd();
    }

    /** Returns the header lines of the current part, each ending in CRLF. */
    public String getHeaders() throws IOException {
        // A part with no headers starts right away with the blank line, so only its CRLF is
        // skipped.
        if (startsWith(CRLF, pos)) {
            pos += CRLF.length;
            return "";
        }
        int end = indexOf(HEADER_END, pos);
        if (end < 0)
            throw new IOException("Stream ended unexpectedly in part headers");
        // end + 2 keeps the CRLF of the last header line; pos then moves past the blank line to
        // the content.
        String headers = new String(data, pos, end + 2 - pos, "ISO-8859-1");
        pos = end + HEADER_END.length;
        return headers;
    }

    /**
     * Writes the content of the current part to out and stops after the boundary that follows it.
     * @return the number of bytes written
     */
    public int writeContent(OutputStream out) throws IOException {
        // Content ends at CRLF followed by the delimiter. That CRLF belongs to the boundary, so
        // "abc\r\n--xyz" writes 3 bytes.
        byte[] end = new byte[CRLF.length + delimiter.length];
        System.arraycopy(CRLF, 0, end, 0, CRLF.length);
        System.arraycopy(delimiter, 0, end, CRLF.length, delimiter.length);
        int i = indexOf(end, pos);
        if (i < 0)
            throw new IOException("Stream ended unexpectedly in part content");
        int len = i - pos;
        out.write(data, pos, len);
        out.flush();
        // pos stops right after the delimiter, so nextPart must be called next to read the "--" or
        // the rest of that line.
        pos = i + end.length;
        return len;
    }

    /** After a delimiter: "--" closes the body, otherwise the rest of the line is skipped. */
    private boolean readBoundaryEnd() throws IOException {
        // "--" right after a delimiter marks the closing boundary, and anything after it is left
        // unread.
        if (startsWith(new byte[] { '-', '-' }, pos)) {
            pos += 2;
            return false;
        }
        int eol = indexOf(CRLF, pos);
        if (eol < 0)
            throw new IOException("Stream ended unexpectedly after a boundary");
        pos = eol + CRLF.length;
        return true;
    }

    private boolean startsWith(byte[] pattern, int from) {
        if (from + pattern.length > data.length)
            return false;
        for (int k = 0; k < pattern.length; k++)
            if (data[from + k] != pattern[k])
                return false;
        return true;
    }

    private int indexOf(byte[] pattern, int from) {
        // A plain scan that tries every start position. The pattern must fit wholly before the end
        // of data.
        for (int i = from; i + pattern.length <= data.length; i++)
            if (startsWith(pattern, i))
                return i;
        return -1;
    }
}
