package oz.framework.cp.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the blocks that BlockOutputStream writes, inflating one block at a time. The stream ends
 * at the end mark (a block of raw length 0) or where the stream underneath ends between blocks.
 */
public class BlockInputStream extends FilterInputStream {

    /**
     * Reads the block headers and data from the same stream underneath.
     */
    private final DataInputStream din;
    private final Inflater inflater = new Inflater();
    private byte[] buf = new byte[0];
    private byte[] zbuf = new byte[0];
    private int pos = 0;
    private int count = 0;
    private boolean eof = false;

    public BlockInputStream(InputStream in) {
        super(in);
        din = new DataInputStream(in);
    }

    @Override
    public int read() throws IOException {
        if (pos >= count && !nextBlock())
            return -1;
        return buf[pos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (pos >= count && !nextBlock())
            return -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        // Counts only what is left of the inflated block, not what the stream underneath still
        // holds.
        return count - pos;
    }

    @Override
    public long skip(long n) throws IOException {
        long done = 0;
        while (done < n) {
            if (pos >= count && !nextBlock())
                break;
            // Skips within the current block and loads the next when it is used up: with n=10 and
            // 4 left, it skips 4, then 6 of the next block.
            int k = (int)Math.min(n - done, count - pos);
            pos += k;
            done += k;
        }
        return done;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        // Frees the inflater's native memory before closing the stream underneath.
        inflater.end();
        super.close();
    }

    /**
     * Reads and inflates the next block; false at the end mark or at the end of the stream.
     */
    private boolean nextBlock() throws IOException {
        // Once eof is set, every later read returns -1 without touching the stream.
        while (!eof) {
            int rawLen;
            // The first byte is read on its own, so a stream that ends between blocks gives -1
            // instead of EOFException.
            int first = din.read();
            if (first < 0) {
                eof = true;
                return false;
            }
            // Rebuilds the big-endian int from that byte and three more: 00 00 01 00 is 256.
            rawLen = (first << 24) | (din.readUnsignedByte() << 16)
                    | (din.readUnsignedByte() << 8) | din.readUnsignedByte();
            int zlen = din.readInt();
            // The end mark still has a compressed length, read above, but no data after it.
            if (rawLen == 0) {
                eof = true;
                return false;
            }
            if (rawLen < 0 || zlen < 0)
                throw new IOException("corrupt block header");
            // Buffers only grow and are reused across blocks.
            if (zbuf.length < zlen)
                zbuf = new byte[zlen];
            din.readFully(zbuf, 0, zlen);
            if (buf.length < rawLen)
                buf = new byte[rawLen];
            // Each block is its own deflate stream, so the inflater starts fresh.
            inflater.reset();
            inflater.setInput(zbuf, 0, zlen);
            int n = 0;
            try {
                while (n < rawLen) {
                    int k = inflater.inflate(buf, n, rawLen - n);
                    // Stops when the data runs out or ends early; the length check below then
                    // reports the short block.
                    if (k == 0 && (inflater.finished() || inflater.needsInput()))
                        break;
                    n += k;
                }
            } catch (DataFormatException e) {
                throw new IOException("corrupt block: " + e.getMessage());
            }
            // A block must inflate to exactly rawLen bytes.
            if (n != rawLen)
                throw new EOFException("short block: " + n + " of " + rawLen);
            pos = 0;
            count = rawLen;
            return true;
        }
        return false;
    }
}
