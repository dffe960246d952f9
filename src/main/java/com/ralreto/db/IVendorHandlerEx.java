package com.ralreto.db;

import java.sql.Connection;

/**
 * Adds a table listing limited to chosen table types, plus a check for foreign key support.
 */
public interface IVendorHandlerEx extends IVendorHandler {

    /**
     * The tables of the given JDBC table types (all types when null), grouped by schema; with
     * requestCross the result tells whether the driver reports foreign keys.
     */
    DBMetaInfo getPartialTables(Connection conn, String schemaPattern, boolean requestCross, String[] tableType)
            throws VendorHandlerException;
}
