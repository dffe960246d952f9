package com.ralreto.ozz;

import com.ralreto.file.VERSION_INFO;

/**
 * The format version of an ozz document, written after its "OZZ" mark.
 */
public class FileInfo2 extends VERSION_INFO {

    public FileInfo2() {
    }

    /**
     * The parts go in the order toBytes writes them, v1 first.
     */
    public FileInfo2(int v1, int v2, int v3, int v4) {
        super(v1, v2, v3, v4);
    }

    /**
     * The four version bytes in order.
     */
    public byte[] toBytes() {
        return new byte[] {v1, v2, v3, v4};
    }
}
