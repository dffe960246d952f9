/*
 * Describes a database table or view by its name, type code, column names, column types and cross
 * references, and serializes it through the OZ data streams. Columns are added one name and one
 * type at a time into parallel lists, and write emits a single shared count for both. The two
 * lists must therefore stay the same length for read to line up. read clears all three lists
 * before filling them from the stream.
 */
package com.ralreto.db;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class OZTableInfo {
    /**
     * The type flags are distinct powers of two, from 1 to 64; tableType holds whatever int the
     * constructor or read supplies.
     */
    public static final int TABLE_TYPE = 1;

    public static final int VIEW_TYPE = 2;

    public static final int SYSTEM_TABLE_TYPE = 4;

    public static final int GLOBAL_TEMPORARY_TYPE = 8;

    public static final int LOCAL_TEMPORARY_TYPE = 16;

    public static final int ALIAS_TYPE = 32;

    public static final int SYNONYM_TYPE = 64;

    /**
     * Set only through setValid or read; nothing in this class computes it.
     */
    private boolean valid = false;

    private String name;

    private int tableType;

    private LinkedList colNames = new LinkedList();

    private LinkedList colTypes = new LinkedList();

    private LinkedList crossReferences = new LinkedList();

    public OZTableInfo(String name, int type) {
        this.name = name;
        this.tableType = type;
    }

    public OZTableInfo() {
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final void setValid(boolean value) {
        this.valid = value;
    }

    public final boolean isValid() {
        return valid;
    }

    public final int getTableType() {
        return this.tableType;
    }

    public void addColName(String colName) {
        colNames.addLast(colName);
    }

    public void addColType(int colType) {
        colTypes.addLast(new Integer(colType));
    }

    public void addCrossReference(CrossReference crossRef) {
        crossReferences.addLast(crossRef);
    }

    public void read(OZDataInputStream istream) throws IOException {
        colNames.clear();
        colTypes.clear();
        crossReferences.clear();

        valid = istream.readBoolean();
        this.name = istream.readString();
        this.tableType = istream.readInt();

        int nColCount = istream.readInt();
        // Names come first as one block, then the same count of type ints as a second block, not
        // as name/type pairs. For example, columns a and b with types 4 and 12 are read as "a",
        // "b", 4, 12.
        for (int i = 0; i < nColCount; i++) {
            String colName = istream.readString();
            colNames.add(colName);
        }

        for (int i = 0; i < nColCount; i++) {
            int colType = istream.readInt();
            colTypes.add(new Integer(colType));
        }

        // Cross references follow with their own count, and each CrossReference reads its own
        // bytes from the current stream position.
        int nCrosVectorCount = istream.readInt();
        CrossReference crossRef = null;
        for (int i = 0; i < nCrosVectorCount; i++) {
            crossRef = new CrossReference();
            crossRef.read(istream);
            crossReferences.add(crossRef);
        }
    }

    public void write(OZDataOutputStream ostream) throws IOException {
        ostream.writeBoolean(this.valid);
        ostream.writeString(this.name);
        ostream.writeInt(this.tableType);

        // This one name count also decides how many type ints read expects, so the type loop below
        // must emit exactly that many.
        ostream.writeInt(colNames.size());

        Iterator it = colNames.listIterator(0);
        while (it.hasNext()) {
            ostream.writeString((String) it.next());
        }

        it = colTypes.listIterator(0);
        while (it.hasNext()) {
            ostream.writeInt(((Integer) it.next()).intValue());
        }

        ostream.writeInt(crossReferences.size());

        it = crossReferences.listIterator(0);
        while (it.hasNext()) {
            CrossReference crossRef = (CrossReference) it.next();
            crossRef.write(ostream);
        }
    }
}
