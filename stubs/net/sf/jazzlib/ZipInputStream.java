/*
 * Stand-in for net.sf.jazzlib.ZipInputStream (jazzlib, a zip library that no registry serves):
 * only the members the project calls, handing on to java.util.zip.
 */
package net.sf.jazzlib;

import java.io.IOException;
import java.io.InputStream;

public class ZipInputStream extends java.util.zip.ZipInputStream {

    public ZipInputStream(InputStream in) {
        super(in);
    }

    public ZipEntry getNextEntry() throws IOException {
        return (ZipEntry) super.getNextEntry();
    }

    protected java.util.zip.ZipEntry createZipEntry(String name) {
        return new ZipEntry(name);
    }
}
