/*
 * Stand-in for net.sf.jazzlib.ZipOutputStream (jazzlib, a zip library that no registry serves):
 * only the members the project calls, handing on to java.util.zip.
 */
package net.sf.jazzlib;

import java.io.OutputStream;

public class ZipOutputStream extends java.util.zip.ZipOutputStream {

    public ZipOutputStream(OutputStream out) {
        super(out);
    }
}
