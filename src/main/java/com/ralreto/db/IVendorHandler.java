package com.ralreto.db;

import java.sql.Connection;

/**
 * The SQL and metadata that differ between database vendors. The vendor's handler class is
 * named in the database configuration; OZGeneralHandler serves any JDBC database.
 */
public interface IVendorHandler {

    /**
     * The vendor's SQL expression that concatenates the given expressions.
     */
    String makeConcatStatement(String[] args);

    /**
     * Every table of the database, grouped by schema.
     */
    DBMetaInfo getAllTables(Connection conn, String schemaPattern) throws VendorHandlerException;
}
