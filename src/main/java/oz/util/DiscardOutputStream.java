package oz.util;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public final class DiscardOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    /**
     * The arguments are never checked, so no write call ever throws.
     */
    @Override
    public void write(byte[] b, int off, int len) {
    }

    @Override
    public void write(byte[] b) {
    }
}
