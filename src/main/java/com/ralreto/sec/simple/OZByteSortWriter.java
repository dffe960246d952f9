package com.ralreto.sec.simple;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the bytes of a document part (a report form, the connection arguments) from a stream to
 * the output that the ozz writer then packs.
 */
public class OZByteSortWriter {

    /**
     * Copies in to out until in ends; neither stream is closed.
     */
    public void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read gives -1 at the end; a zero count just writes nothing and reads again.
        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }
}
