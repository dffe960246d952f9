/*
 * Stand-in for net.sf.jazzlib.ZipEntry (jazzlib, a zip library that no registry serves): only the
 * members the project calls, handing on to java.util.zip.
 */
package net.sf.jazzlib;

public class ZipEntry extends java.util.zip.ZipEntry {

    public ZipEntry(String name) {
        super(name);
    }
}
