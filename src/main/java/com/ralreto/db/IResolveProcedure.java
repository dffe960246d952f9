package com.ralreto.db;

import java.sql.Connection;

import oz.util.OZAttributeList;

/**
 * Reads stored procedures and functions with their parameters (DBMetaInfo.getProcedureInfos).
 */
public interface IResolveProcedure {

    /**
     * Every procedure that matches the name pattern, with those of its parameters that match the
     * column pattern, all gathered into one DBMetaInfo. How the patterns are matched is up to the
     * implementation.
     */
    DBMetaInfo getProcedures(Connection conn, String vendor, String catalog, String procedureNamePattern, String columnNamePattern)
            throws VendorHandlerException;

    /**
     * One procedure, named "schema.name" in from_str, with its parameters and the columns of the
     * result it gives for the parameter values in attrList.
     */
    DBMetaInfo getProcedureInfo(Connection conn, String vendor, String catalog, String schemaName, String from_str, OZAttributeList attrList)
            throws VendorHandlerException;

    /**
     * The database's functions whose names match, with their parameters.
     */
    DBMetaInfo getDamoFunctions(Connection conn, String vendor, String catalog, String schemaPattern, String functionNamePattern)
            throws VendorHandlerException;
}
