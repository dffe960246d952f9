package oz.framework.cp.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Buffers what is written and hands it to the underlying stream each time the given number of
 * bytes has gathered (and on flush), so a long data module reaches the client in pieces of that
 * size while it is still being made.
 */
public class WriteBufferStream extends BufferedOutputStream {

    /** The size used when the caller gives none (0 or less). */
    public static final int DEFAULT_FLUSH_SIZE = 8192;

    public WriteBufferStream(OutputStream out) {
        this(out, DEFAULT_FLUSH_SIZE);
    }

    /**
     * @param out the stream to write to
     * @param flushSize how many bytes are gathered before they are written on
     */
    public WriteBufferStream(OutputStream out, int flushSize) {
        // BufferedOutputStream rejects sizes of 0 or less, hence the fallback. A single write of
        // at least this size goes straight through unbuffered.
        super(out, flushSize > 0 ? flushSize : DEFAULT_FLUSH_SIZE);
    }
}
