package com.ralreto.db;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A foreign key that refers to a table: the referenced primary key column, and the table and
 * column that refer to it. Sent with the table's OZTableInfo.
 */
public class CrossReference {

    private String pkColumnName;
    private String fkTableName;
    private String fkColumnName;

    /**
     * For read, which sets every field.
     */
    public CrossReference() {
    }

    public CrossReference(String pkColumnName, String fkTableName, String fkColumnName) {
        this.pkColumnName = pkColumnName;
        this.fkTableName = fkTableName;
        this.fkColumnName = fkColumnName;
    }

    /**
     * Reads the three strings in the order write sends them: primary key column, referring table,
     * referring column. Changing one order without the other mixes up the fields.
     */
    public void read(OZDataInputStream istream) throws IOException {
        this.pkColumnName = istream.readString();
        this.fkTableName = istream.readString();
        this.fkColumnName = istream.readString();
    }

    public void write(OZDataOutputStream ostream) throws IOException {
        ostream.writeString(this.pkColumnName);
        ostream.writeString(this.fkTableName);
        ostream.writeString(this.fkColumnName);
    }
}
