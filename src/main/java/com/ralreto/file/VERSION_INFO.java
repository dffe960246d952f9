package com.ralreto.file;

/**
 * A four-part file format version (v1.v2.v3.v4), one byte each in a file header.
 */
public class VERSION_INFO {

    public byte v1;
    public byte v2;
    public byte v3;
    public byte v4;

    public VERSION_INFO() {
    }

    /**
     * Each part is cast to a byte, so 200 becomes -56 and 256 becomes 0.
     */
    public VERSION_INFO(int v1, int v2, int v3, int v4) {
        this.v1 = (byte) v1;
        this.v2 = (byte) v2;
        this.v3 = (byte) v3;
        this.v4 = (byte) v4;
    }
}
