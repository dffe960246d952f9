package com.ralreto.zip;

/**
 * An entry of a zip archive that ZipOutputStream writes and ZipFile reads: its name, its method
 * (STORED 0 or DEFLATED 8) and its time, as in java.util.zip.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

    /** The central directory record that ZipFile read this entry from. */
    Zlist record;

    /**
     * record stays null for entries built here, which ZipFile rejects.
     */
    public ZipEntry(String name) {
        super(name);
    }
}
