package oz.framework.cp.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Compresses what is written in blocks, so that the reader can inflate each block as soon as it
 * arrives (BlockInputStream reads them). A block is written each time the given number of bytes
 * has gathered, and on flush. Each block is: int length of the raw bytes, int length of the
 * deflated bytes, the deflated bytes. finish() writes a block with raw length 0 that ends the
 * framing, without closing the stream underneath.
 */
public class BlockOutputStream extends FilterOutputStream {

    /** The block size used when the caller gives none (0 or less). */
    public static final int DEFAULT_BLOCK_SIZE = 32 * 1024;

    private final byte[] buf;
    private int count = 0;
    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    private byte[] zbuf;
    private boolean finished = false;

    public BlockOutputStream(OutputStream out) throws IOException {
        this(out, DEFAULT_BLOCK_SIZE);
    }

    /**
     * @param out the stream to write the blocks to
     * @param blockSize how many raw bytes are gathered before a block is written
     */
    public BlockOutputStream(OutputStream out, int blockSize) throws IOException {
        super(out);
        if (out == null)
            throw new IOException("no output stream");
        buf = new byte[blockSize > 0 ? blockSize : DEFAULT_BLOCK_SIZE];
        // The spare room covers deflate output of incompressible data, so one pass usually fits.
        // With the default 32768 this is 32768 + 4096 + 64 = 36928 bytes; writeBlock doubles it
        // when that is not enough.
        zbuf = new byte[buf.length + buf.length / 8 + 64];
    }

    @Override
    public void write(int b) throws IOException {
        ensureOpen();
        // A full buffer is written only when the next byte arrives, so no block ever holds more
        // than buf.length raw bytes.
        if (count == buf.length)
            writeBlock();
        buf[count++] = (byte)b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        while (len > 0) {
            if (count == buf.length)
                writeBlock();
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Writes what has gathered as a block and flushes the stream underneath.
     */
    @Override
    public void flush() throws IOException {
        // After finish() the deflater has been ended, so a finished stream only flushes the stream
        // underneath.
        if (!finished)
            writeBlock();
        out.flush();
    }

    /**
     * Writes the last block and the end mark, and flushes; the stream underneath stays open.
     */
    public void finish() throws IOException {
        if (finished)
            return;
        // The last data block must come before the end mark. writeBlock skips an empty buffer, so
        // a raw length of 0 only ever appears as the end mark.
        writeBlock();
        DataOut.writeInt(out, 0);
        DataOut.writeInt(out, 0);
        out.flush();
        finished = true;
        // finish() returns early once finished is set, so end() runs only once.
        deflater.end();
    }

    @Override
    public void close() throws IOException {
        try {
            finish();
        } finally {
            out.close();
        }
    }

    private void ensureOpen() throws IOException {
        if (finished)
            throw new IOException("block stream already finished");
    }

    private void writeBlock() throws IOException {
        if (count == 0)
            return;
        // Each block starts from a fresh deflater, so the reader can inflate every block on its
        // own.
        deflater.reset();
        deflater.setInput(buf, 0, count);
        deflater.finish();
        int zlen = 0;
        while (!deflater.finished()) {
            // deflate() returns 0 when zbuf is full, so the buffer must grow here or the loop
            // would never end.
            if (zlen == zbuf.length) {
                byte[] bigger = new byte[zbuf.length * 2];
                System.arraycopy(zbuf, 0, bigger, 0, zlen);
                zbuf = bigger;
            }
            zlen += deflater.deflate(zbuf, zlen, zbuf.length - zlen);
        }
        DataOut.writeInt(out, count);
        DataOut.writeInt(out, zlen);
        out.write(zbuf, 0, zlen);
        // The raw bytes are dropped only after the whole block has been written out.
        count = 0;
    }

    /** Big-endian int, as DataOutputStream writes it. */
    static final class DataOut {
        /**
         * For example, 0x12345678 is written as the bytes 12 34 56 78.
         */
        static void writeInt(OutputStream out, int v) throws IOException {
            out.write((v >>> 24) & 0xFF);
            out.write((v >>> 16) & 0xFF);
            out.write((v >>> 8) & 0xFF);
            out.write(v & 0xFF);
        }
    }
}
