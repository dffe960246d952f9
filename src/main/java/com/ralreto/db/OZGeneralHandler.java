package com.ralreto.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;

/**
 * The vendor handler for any JDBC database: tables and procedures are read through the driver's
 * DatabaseMetaData. Vendor handlers (OZMARIADBHandler, OZMSSQLHandler) replace what their
 * database does otherwise.
 */
public class OZGeneralHandler implements IVendorHandler, IVendorHandlerEx, IResolveProcedure {

    /**
     * Requested when the caller names no types. tableTypeBit maps each of these, and also "BASE
     * TABLE", to a type bit.
     */
    private static final String[] ALL_TABLE_TYPES = { "TABLE", "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM" };

    public OZGeneralHandler() {
    }

    /**
     * Joins the expressions with nested two-argument CONCAT, which MariaDB, HSQLDB, Oracle and
     * PostgreSQL all take; {"a","b","c"} gives "CONCAT(CONCAT(a, b), c)".
     */
    public String makeConcatStatement(String[] args) {
        // No expressions give the empty SQL string literal, and one expression is returned
        // unchanged.
        String ret = args.length == 0 ? "''" : args[0];
        for (int i = 1; i < args.length; i++)
            ret = "CONCAT(" + ret + ", " + args[i] + ")";
        return ret;
    }

    public DBMetaInfo getAllTables(Connection conn, String schemaPattern) throws VendorHandlerException {
        // A null type list means all seven standard types, and the foreign key check is done.
        return getPartialTables(conn, schemaPattern, true, null);
    }

    /**
     * Maps each schema (the catalog where the driver has no schemas) to a Vector of OZTableInfo.
     * The table type names map to the OZTableInfo type bits; other types are left out.
     */
    public DBMetaInfo getPartialTables(Connection conn, String schemaPattern, boolean requestCross, String[] tableType)
            throws VendorHandlerException {
        // With no connection the result is null rather than an exception, so callers must check
        // for null.
        if (conn == null) {
            return null;
        }
        String[] requestTypes = tableType == null ? ALL_TABLE_TYPES : tableType;
        DBMetaInfo metaInfo = new DBMetaInfo();
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = conn.getMetaData();
            HashMap schemaHash = new HashMap();
            String lastTable = null;
            // Every catalog and schema is listed. schemaPattern is used only as the last fallback
            // for the current schema.
            rs = meta.getTables(null, null, "%", requestTypes);
            while (rs.next()) {
                // Drivers without schemas leave TABLE_SCHEM null, so the catalog is used instead.
                // With neither, the tables go under the empty key.
                String schemaName = rs.getString("TABLE_SCHEM");
                if (schemaName == null)
                    schemaName = rs.getString("TABLE_CAT");
                if (schemaName == null)
                    schemaName = "";
                String tableName = rs.getString("TABLE_NAME");
                int type = tableTypeBit(rs.getString("TABLE_TYPE"));
                // Types outside tableTypeBit's list are skipped and never reach the result.
                if (type == 0)
                    continue;
                Vector tables = (Vector) schemaHash.get(schemaName);
                if (tables == null) {
                    tables = new Vector();
                    schemaHash.put(schemaName, tables);
                }
                tables.add(new OZTableInfo(tableName, type));
                // Kept as a name the driver surely knows, for the foreign key probe below.
                lastTable = tableName;
            }
            // Closed before the further metadata calls. Setting it to null stops the finally block
            // from closing it a second time.
            rs.close();
            rs = null;
            metaInfo.setSchemas(schemaHash);

            String current = null;
            try {
                // The current schema comes from getSchema, then getCatalog, then the pattern
                // passed in. Throwable is caught because an old driver fails here with an error,
                // not an SQLException.
                current = conn.getSchema();
            } catch (Throwable e) {
                // drivers before JDBC 4.1 have no getSchema
            }
            if (current == null)
                current = conn.getCatalog();
            if (current == null)
                current = schemaPattern;
            metaInfo.setCurrentSchema(current);

            // Stays false unless the probe succeeds. If requestCross is false or no table was
            // listed, it stays false.
            metaInfo.setCrossReference(false);
            if (requestCross && lastTable != null) {
                // the driver reports foreign keys when the call succeeds for a table it listed
                try {
                    // Only whether the call throws matters. Its rows are never read.
                    ResultSet cross = meta.getCrossReference(null, null, lastTable, null, null, null);
                    cross.close();
                    metaInfo.setCrossReference(true);
                } catch (SQLException e) {
                    metaInfo.setCrossReference(false);
                }
            }
            try {
                // The function lists are optional: if the driver fails here, the tables are still
                // returned.
                metaInfo.setNumericFunctions(meta.getNumericFunctions());
                metaInfo.setStringFunctions(meta.getStringFunctions());
                metaInfo.setSystemFunctions(meta.getSystemFunctions());
                metaInfo.setTimeDateFunctions(meta.getTimeDateFunctions());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any exception, unchecked ones too, reaches the caller as VendorHandlerException
            // carrying only the text of the cause.
            throw new VendorHandlerException(e.toString());
        } finally {
            closeQuietly(rs);
        }
        return metaInfo;
    }

    /**
     * Maps a JDBC TABLE_TYPE name to its OZTableInfo bit, with "BASE TABLE" counted as TABLE. Null
     * or an unknown name gives 0, which the caller skips.
     */
    private static int tableTypeBit(String type) {
        if (type == null)
            return 0;
        if (type.equals("TABLE") || type.equals("BASE TABLE"))
            return OZTableInfo.TABLE_TYPE;
        if (type.equals("VIEW"))
            return OZTableInfo.VIEW_TYPE;
        if (type.equals("SYSTEM TABLE"))
            return OZTableInfo.SYSTEM_TABLE_TYPE;
        if (type.equals("GLOBAL TEMPORARY"))
            return OZTableInfo.GLOBAL_TEMPORARY_TYPE;
        if (type.equals("LOCAL TEMPORARY"))
            return OZTableInfo.LOCAL_TEMPORARY_TYPE;
        if (type.equals("ALIAS"))
            return OZTableInfo.ALIAS_TYPE;
        if (type.equals("SYNONYM"))
            return OZTableInfo.SYNONYM_TYPE;
        return 0;
    }

    /**
     * Procedures whose names start with procedureNamePattern, with the parameters whose names
     * hold columnNamePattern (all when empty).
     */
    public DBMetaInfo getProcedures(Connection conn, String vendor, String catalog, String procedureNamePattern, String columnNamePattern)
            throws VendorHandlerException {
        // A name "ord" becomes the LIKE pattern "ord%", a prefix match. A column "id" becomes
        // "%id%", a match anywhere. Null or empty matches everything, and any % or _ in the input
        // still acts as a wildcard.
        String namePattern = StringUtil2.isNullOrEmpty(procedureNamePattern) ? "%" : procedureNamePattern + "%";
        String columnPattern = StringUtil2.isNullOrEmpty(columnNamePattern) ? "%" : "%" + columnNamePattern + "%";
        ResultSet rs = null;
        try {
            // The catalog is passed as given, and the schema does not narrow the search.
            rs = conn.getMetaData().getProcedureColumns(catalog, null, namePattern, columnPattern);
            // A failure while reading the vendor configuration also ends as
            // VendorHandlerException.
            ArrayList procedures = readProcedureColumns(rs, supportsFunctions(vendor), false);
            DBMetaInfo metaInfo = new DBMetaInfo();
            metaInfo.setProcedureInfos(procedures);
            return metaInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VendorHandlerException(e.toString());
        } finally {
            closeQuietly(rs);
        }
    }

    /**
     * from_str must not be null. It is split before the try, so a null gives a
     * NullPointerException, not VendorHandlerException.
     */
    public DBMetaInfo getProcedureInfo(Connection conn, String vendor, String catalog, String schemaName, String from_str, OZAttributeList attrList)
            throws VendorHandlerException {
        // Only the part after the last dot is the name, so "sales.getOrders" gives "getOrders". A
        // name without a dot is kept whole.
        String name = from_str.substring(from_str.lastIndexOf(".") + 1);
        ResultSet rs = null;
        try {
            // An empty schema becomes null, which does not narrow the search. The name is used as
            // a pattern and "%" takes all parameters.
            rs = conn.getMetaData().getProcedureColumns(catalog, StringUtil2.isNullOrEmpty(schemaName) ? null : schemaName, name, "%");
            ArrayList procedures = readProcedureColumns(rs, supportsFunctions(vendor), false);
            // Closed before the procedures are called below. Setting it to null stops the finally
            // block from closing it again.
            rs.close();
            rs = null;
            DBMetaInfo metaInfo = new DBMetaInfo();
            metaInfo.setProcedureInfos(procedures);
            // Executes the matched procedures on this connection to learn their result columns,
            // with whatever effects they have on the database.
            getReturnValue(conn, attrList, procedures);
            return metaInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VendorHandlerException(e.toString());
        } finally {
            closeQuietly(rs);
        }
    }

    public DBMetaInfo getDamoFunctions(Connection conn, String vendor, String catalog, String schemaPattern, String functionNamePattern)
            throws VendorHandlerException {
        // A prefix match as in getProcedures. The schema narrows the search only when it is given.
        String namePattern = StringUtil2.isNullOrEmpty(functionNamePattern) ? "%" : functionNamePattern + "%";
        ResultSet rs = null;
        try {
            rs = conn.getMetaData().getFunctionColumns(catalog, StringUtil2.isNullOrEmpty(schemaPattern) ? null : schemaPattern, namePattern, "%");
            // functions is true here, so every entry starts as type 2 and supportFunction being
            // true keeps it there.
            ArrayList functions = readProcedureColumns(rs, true, true);
            DBMetaInfo metaInfo = new DBMetaInfo();
            metaInfo.setProcedureInfos(functions);
            return metaInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VendorHandlerException(e.toString());
        } finally {
            closeQuietly(rs);
        }
    }

    private static boolean supportsFunctions(String vendor) throws Exception {
        // Looked up by vendor name in the database configuration. It decides whether routines with
        // a return value count as functions.
        return ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendor).getSupportfunction();
    }

    /**
     * Groups the rows of getProcedureColumns (or getFunctionColumns) under "schema.name". The
     * parameter direction is 1 IN, 2 OUT or INOUT, 3 a result column and 4 the return value; a
     * routine with a return value is type 2 when the vendor supports functions, else type 1.
     */
    private ArrayList readProcedureColumns(ResultSet rs, boolean supportFunction, boolean functions) throws SQLException {
        // Parameters are added in the order the driver returns its rows.
        ArrayList procedures = new ArrayList();
        int seq = 1;
        while (rs.next()) {
            String owner = functions ? rs.getString("FUNCTION_SCHEM") : rs.getString("PROCEDURE_SCHEM");
            // Drivers without schemas give the catalog as owner. With neither, the full name is
            // just the bare name.
            if (owner == null)
                owner = functions ? rs.getString("FUNCTION_CAT") : rs.getString("PROCEDURE_CAT");
            String name = functions ? rs.getString("FUNCTION_NAME") : rs.getString("PROCEDURE_NAME");
            String fullName = owner == null ? name : owner + "." + name;
            // Rows for a routine join the entry already made for its full name, wherever those
            // rows appear.
            OZProcedureInfo known = getOZProcedureInfo(procedures, fullName);
            if (known == null) {
                known = new OZProcedureInfo();
                known.setProcedureName(fullName);
                // Function entries start as type 2. Procedures get their type from the rows below.
                if (functions)
                    known.setProcedureType(2);
                procedures.add(known);
            }
            String argName = rs.getString("COLUMN_NAME");
            // Columns without a name get the placeholder "EMPTY".
            if (argName == null)
                argName = "EMPTY";
            int columnType = rs.getInt("COLUMN_TYPE");
            int dataType = rs.getInt("DATA_TYPE");
            String typeName = rs.getString("TYPE_NAME");

            int dir;
            boolean isReturn;
            if (functions) {
                isReturn = columnType == DatabaseMetaData.functionReturn;
                // InOut, Out and any unknown kind all map to 2.
                dir = columnType == DatabaseMetaData.functionColumnIn ? 1
                        : columnType == DatabaseMetaData.functionColumnResult ? 3 : isReturn ? 4 : 2;
            } else {
                isReturn = columnType == DatabaseMetaData.procedureColumnReturn;
                dir = columnType == DatabaseMetaData.procedureColumnIn ? 1
                        : columnType == DatabaseMetaData.procedureColumnResult ? 3 : isReturn ? 4 : 2;
            }
            // The return row sets the routine's return type and is still added below as a
            // direction 4 parameter.
            if (isReturn) {
                known.setReturnType(dataType);
                if (supportFunction)
                    known.setProcedureType(2);
            }
            // Without function support every routine ends as type 1, even one with a return value.
            if (!supportFunction)
                known.setProcedureType(1);
            known.addParam(argName, dataType, typeName, dir, seq);
        }
        return procedures;
    }

    /**
     * The procedure of that full name in the list, or null.
     */
    protected OZProcedureInfo getOZProcedureInfo(ArrayList procedures, String fullName) {
        // An exact, case-sensitive match on the full name.
        for (int i = 0; i < procedures.size(); i++) {
            OZProcedureInfo info = (OZProcedureInfo) procedures.get(i);
            if (info.getProcedureName().equals(fullName))
                return info;
        }
        return null;
    }

    /**
     * Calls each procedure (type 1) with the values that attrList holds for its IN parameters
     * (null where it holds none) and adds the columns of the result set it returns as result
     * parameters (direction 3). A procedure whose call fails keeps its parameters as read.
     */
    protected void getReturnValue(Connection conn, OZAttributeList attrList, ArrayList procedures) {
        for (int i = 0; i < procedures.size(); i++) {
            OZProcedureInfo info = (OZProcedureInfo) procedures.get(i);
            // Only type 1 routines are called. Functions keep the parameters as read.
            if (info.getProcedureType() != 1)
                continue;
            ArrayList params = info.getParamList();
            ArrayList callParams = new ArrayList();
            for (int j = 0; j < params.size(); j++) {
                OZProcedureInfo$ProcedureParamInfo p = (OZProcedureInfo$ProcedureParamInfo) params.get(j);
                // Directions 1 and 2 get placeholders, in parameter order. Result columns (3) and
                // the return value (4) get none.
                if (p.getDirection() == 1 || p.getDirection() == 2)
                    callParams.add(p);
            }
            // Example: two call parameters give "{call sales.getOrders(?, ?)}" in JDBC escape
            // syntax.
            StringBuffer call = new StringBuffer("{call ").append(info.getProcedureName()).append("(");
            for (int j = 0; j < callParams.size(); j++) {
                call.append(j == 0 ? "?" : ", ?");
            }
            call.append(")}");

            CallableStatement cs = null;
            ResultSet rs = null;
            try {
                cs = conn.prepareCall(call.toString());
                // Positions start at 1 and follow callParams, matching the order of the ? marks
                // built above.
                for (int j = 0; j < callParams.size(); j++) {
                    OZProcedureInfo$ProcedureParamInfo p = (OZProcedureInfo$ProcedureParamInfo) callParams.get(j);
                    if (p.getDirection() == 2) {
                        cs.registerOutParameter(j + 1, p.getParamType());
                    } else {
                        // Values are looked up by parameter name. A missing one, or a null
                        // attrList, sends a null of the parameter's type, and the driver converts
                        // the text to that type.
                        String value = attrList == null ? null : attrList.get(p.getParamName());
                        cs.setObject(j + 1, value, p.getParamType());
                    }
                }
                // Only a first result that is a result set is read. An update count or any later
                // results add nothing.
                if (cs.execute()) {
                    rs = cs.getResultSet();
                    ResultSetMetaData md = rs.getMetaData();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        // Result columns get direction 3, with their column position, counted from
                        // 1, as the sequence.
                        info.addParam(md.getColumnLabel(c), md.getColumnType(c), md.getColumnTypeName(c), 3, c);
                    }
                }
            } catch (SQLException e) {
                // Caught for each procedure, so a failing call does not stop the others from
                // running.
                e.printStackTrace();
            } finally {
                // Runs for every procedure, whether or not its call worked.
                closeQuietly(rs);
                if (cs != null) {
                    try {
                        cs.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    /**
     * Close errors are ignored: by this point the data has been read, or the method is already
     * failing.
     */
    private static void closeQuietly(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
            }
        }
    }
}
