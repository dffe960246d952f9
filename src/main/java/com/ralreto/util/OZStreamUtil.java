package com.ralreto.util;

import java.io.InputStream;

import oz.util.StreamUtil;

public class OZStreamUtil {

    /**
     * Reads the stream to its end and closes it; null when reading fails.
     */
    public static byte[] getBytes(InputStream in) {
        // Callers must check for null; readAll turns it into an I/O error.
        return StreamUtil.readAllBytes(in);
    }
}
