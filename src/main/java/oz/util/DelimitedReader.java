/*
 * Wraps a Reader with its own character buffer and splits input on an arbitrary, possibly
 * multi-character delimiter instead of line terminators. The superclass is built over the same
 * reader, but the overridden methods use only the private buf, pos and count fields, which fill
 * refills from the wrapped reader. readLine scans the buffer for the delimiter and carries a
 * partly matched delimiter across refills. read, skip, ready and mark/reset share the same buffer
 * state, so their calls can be mixed. Each of them synchronises on the inherited lock, and after
 * close ensureOpen makes later reads fail.
 */
package oz.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The DelimitedReader class reads text from a character-input stream,
 * buffering characters so as to provide for the efficient reading of
 * characters; readLine() splits lines on the given delimiter.
 *
 * <p> Note a String returned by DelimitedReader is a copy.
 */
public class DelimitedReader extends BufferedReader {
    /**
     * close sets this to null; ensureOpen treats null as closed.
     */
    private Reader in;
    /**
     * Chars in [pos, count) are still unread; while a mark is held, fill may replace this array
     * with a larger one.
     */
    private char buf[];
    private int count;
    private int pos;
    /**
     * -1 means no mark. -2 means fill dropped the mark once reading passed readAheadLimit, and
     * reset reports the two cases differently.
     */
    private int markPos = -1;
    private int readAheadLimit = 0;
    private boolean skipLF = false;
    private boolean markedSkipLF = false;


    private static int DEFAULT_BUFFER_SIZE = 8192;
    private static int DEFAULT_EXPECTED_LINE_LENGTH = 80;
    /**
     * The delimiter used by readLine() of this instance.
     */
    private char lineSeparator[];
    /**
     * With an empty delimiter no position ever matches, so readLine returns everything up to the
     * end of the stream as one line.
     */
    private int lineSeparatorLength;


    /**
     * size must be positive and delimiter non-null. The delimiter array is stored, not copied, so
     * changing it later changes how lines split.
     */
    public DelimitedReader(Reader in, int size, char[] delimiter) {
    	// BufferedReader's constructor passes in to Reader as its lock, and the synchronized
    	// blocks below use that lock.
    	super(in);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }

        this.in = in;
        buf = new char[size];
        count = 0;
        pos = 0;

        lineSeparator = delimiter;
        lineSeparatorLength = delimiter.length;
    }

    public DelimitedReader(Reader in, char[] delimiter) {
        this(in, DEFAULT_BUFFER_SIZE, delimiter);
    }

    /**
     * Checks to make sure that the stream has not been closed
     */
    private void ensureOpen() throws IOException {
        if (in == null)
            throw new IOException("Stream closed");
    }

    /**
     * Without a valid mark, the read goes into index 0. With one, the chars from markPos up to pos
     * are kept at the front, in place or in a new array of readAheadLimit chars, and the read goes
     * after them. E.g. with a buffer of 8192, markPos 8000, pos 8192 and limit 500, the 192 kept
     * chars move to 0..191 and reading fills from 192 on.
     */
    private void fill() throws IOException {
        int dst;
        if (markPos <= -1) {
            dst = 0;
        } else {
            int delta = pos - markPos;
            // Once readAheadLimit or more chars have been read since the mark, the mark is dropped
            // (-2) so the buffer can start over at 0.
            if (delta >= readAheadLimit) {
                markPos = -2;
                readAheadLimit = 0;
                dst = 0;
            } else {
                if ((readAheadLimit <= buf.length)) {
                    System.arraycopy(buf, markPos, buf, 0, delta);
                    markPos = 0;
                    dst = delta;
                } else {
                    char ncb[] = new char[readAheadLimit];
                    System.arraycopy(buf, markPos, ncb, 0, delta);
                    buf = ncb;
                    markPos = 0;
                    dst = delta;
                }
                count = delta;
                pos = delta;
            }
        }

        int n;
        do {
            n = in.read(buf, dst, buf.length - dst);
        } while (n == 0);
        // At end of stream (-1), pos and count are left alone, so callers still see pos >= count.
        if (n > 0) {
            count = dst + n;
            pos = dst;
        }
    }

    /**
     * Reads a single character.
     *
     * @return The character read, or -1 if the end of the stream has been
     * reached
     * @throws IOException If an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        // Refills when the buffer is drained and returns -1 only if the refill added nothing.
        synchronized (lock) {
            ensureOpen();
            for (; ; ) {
                if (pos >= count) {
                    fill();
                    if (pos >= count)
                        return -1;
                }
                if (skipLF) {
                    skipLF = false;
                    if (buf[pos] == '\n') {
                        pos++;
                        continue;
                    }
                }
                return buf[pos++];
            }
        }
    }

    /**
     * Reads characters into a portion of an array, reading from the underlying
     * stream at most once if necessary.
     */
    private int read1(char[] cbuf, int off, int len) throws IOException {
        // A request at least as large as buf, with no mark held, goes straight into cbuf and
        // bypasses the buffer. Otherwise at most one fill happens, and up to count - pos buffered
        // chars are copied.
        if (pos >= count) {
            if (len >= buf.length && markPos <= -1 && !skipLF) {
                return in.read(cbuf, off, len);
            }
            fill();
        }

        if (pos >= count) {
            return -1;
        }

        if (skipLF) {
            skipLF = false;
            if (buf[pos] == '\n') {
                pos++;
                if (pos >= count) {
                    fill();
                }
                if (pos >= count)
                    return -1;
            }
        }

        int min = Math.min(len, count - pos);
        System.arraycopy(buf, pos, cbuf, off, min);
        pos += min;
        return min;
    }

    @Override
    public int read(char cbuf[], int off, int len) throws IOException {
        synchronized (lock) {
            ensureOpen();
            // The (off + len) < 0 test catches int overflow, e.g. off 10 with len
            // Integer.MAX_VALUE wraps to a negative sum.
            if ((off < 0) || (off > cbuf.length) || (len < 0) ||
                    ((off + len) > cbuf.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            int n = read1(cbuf, off, len);
            if (n <= 0) return n;
            // Further reads happen only while the wrapped reader reports ready, so the call
            // returns what is available instead of blocking until len chars arrive.
            while ((n < len) && in.ready()) {
                int n1 = read1(cbuf, off + n, len - n);
                if (n1 <= 0) break;
                n += n1;
            }
            return n;
        }
    }

    @Override
    public String readLine() throws IOException {
        StringBuffer s = null;
        int startChar;
        // length of a delimiter prefix matched at the end of the previous buffer
        int separatorFoundLength = 0;

        synchronized (lock) {
            ensureOpen();

            for (; ; ) {
                // Refill when no buffered chars remain. Pending chars are already in s, because
                // fill may reuse the buffer from index 0.
                if (pos >= count) {
                    fill();
                }

                if (pos >= count) {
                    // At end of stream, a trailing "\r\n" is dropped from the last piece, e.g.
                    // "tail\r\n" returns "tail"; a lone trailing '\n' is kept, and empty or absent
                    // text gives null.
                    if ((s != null) && (s.length() > 0)) {
                        String result = s.toString();

                        int len = s.length();
                        if (len >= 2 && s.charAt(len - 1) == '\n') {
                            if (s.charAt(len - 2) == '\r') {
                                result = result.substring(0, len - 2);
                            }
                        }
                        return result;
                    }
                    return null;
                }

                boolean found = false;
                int lineEnd = 0;
                int separatorCompareLength = 0;
                // Records how many delimiter chars from the previous buffer already sit at the end
                // of s, so they can be cut off if the match completes.
                separatorCompareLength = separatorFoundLength;

                lineEnd = startChar = pos;
                endOfLoop:
                for (; lineEnd < count; lineEnd++) {
                    // The next chars must match lineSeparator from index separatorFoundLength on.
                    // E.g. with delimiter "|;", "abc|" ending one buffer and ";def" starting the
                    // next, s holds "abc|". buf[0] is ';', which completes the match, so s is cut
                    // to "abc" and pos moves to 1.
                    if (separatorFoundLength > 0) {
                        int i = 0;
                        while (i < lineSeparatorLength && separatorFoundLength < lineSeparatorLength) {
                            if (buf[lineEnd + i] == lineSeparator[separatorFoundLength++]) {
                                found = true;
                            } else {
                                found = false;
                                break;
                            }
                            i++;
                        }
                        if (found) {
                            separatorFoundLength = 0;
                            break endOfLoop;
                        }
                        // Not a continuation: the prefix chars are already in s; check this char again.
                        separatorFoundLength = 0;
                        separatorCompareLength = 0;
                        lineEnd--;
                        continue;
                    } else {
                        for (int i = 0; i < lineSeparatorLength; i++) {
                            // The delimiter would run past count, so the i chars matched so far
                            // are saved and scanning stops; the rest is checked after the refill.
                            if (lineEnd + i >= count) {
                                found = false;
                                separatorFoundLength = i;
                                break endOfLoop;
                            }

                            if (buf[lineEnd + i] == lineSeparator[i]) {
                                found = true;
                            } else {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            separatorFoundLength = 0;
                            break endOfLoop;
                        }
                    }
                }

                pos = lineEnd;

                if (found) {
                    String lineStr;
                    if (s == null) {
                        lineStr = new String(buf, startChar, lineEnd - startChar);
                    } else {
                        // Removes the delimiter prefix stored at the end of s before the rest of
                        // the line is appended.
                        s.setLength(s.length() - separatorCompareLength);
                        s.append(buf, startChar, lineEnd - startChar);
                        lineStr = s.toString();
                    }

                    // Skips only the delimiter chars still in this buffer: in the "|;" split
                    // above, pos advances by 2 - 1 = 1.
                    if (separatorCompareLength > 0) {
                        pos += lineSeparatorLength - separatorCompareLength;
                    } else {
                        pos += lineSeparatorLength;
                    }
                    return lineStr;
                }

                // No delimiter was found in this buffer: keep the text, including any delimiter
                // prefix, and loop to refill.
                if (s == null) {
                    s = new StringBuffer(DEFAULT_EXPECTED_LINE_LENGTH);
                }
                s.append(buf, startChar, count - startChar);
                // Consuming the whole buffer makes the top of the loop refill.
                pos = count;
            }
        }
    }

    @Override
    public long skip(long n) throws IOException {
        if (n < 0L) {
            throw new IllegalArgumentException("skip value is negative");
        }
        synchronized (lock) {
            ensureOpen();
            // Skips through the buffer one fill at a time; the returned count is below n only when
            // the stream ends first.
            long r = n;
            while (r > 0) {
                if (pos >= count)
                    fill();
                if (pos >= count)
                    break;
                if (skipLF) {
                    skipLF = false;
                    if (buf[pos] == '\n') {
                        pos++;
                    }
                }
                long d = count - pos;
                if (r <= d) {
                    pos += r;
                    r = 0;
                    break;
                }
                r -= d;
                pos = count;
            }
            return n - r;
        }
    }

    @Override
    public boolean ready() throws IOException {
        synchronized (lock) {
            ensureOpen();
            if (skipLF) {
                if (pos >= count && in.ready()) {
                    fill();
                }
                if (pos < count) {
                    if (buf[pos] == '\n')
                        pos++;
                    skipLF = false;
                }
            }
            // True while buffered chars remain; otherwise the wrapped reader's ready decides.
            return (pos < count) || in.ready();
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        if (readAheadLimit < 0) {
            throw new IllegalArgumentException(
                    "Read-ahead limit < 0");
        }
        synchronized (lock) {
            ensureOpen();
            // fill keeps chars from this pos until readAheadLimit chars have been read past it,
            // and reset can return here only until then.
            this.readAheadLimit = readAheadLimit;
            markPos = pos;
            markedSkipLF = skipLF;
        }
    }

    @Override
    public void reset() throws IOException {
        synchronized (lock) {
            ensureOpen();
            // -1 means the stream was never marked; -2 means fill dropped the mark.
            if (markPos < 0)
                throw new IOException(markPos == -2 ? "Mark invalid" : "Stream not marked");
            pos = markPos;
            skipLF = markedSkipLF;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            // A second close returns at once. After the first, in and buf are null, and ensureOpen
            // makes every read throw IOException("Stream closed").
            if (in == null)
                return;
            in.close();
            in = null;
            buf = null;
        }
    }
}
