/*
 * Reads table and stored-routine metadata from a MariaDB or MySQL server into DBMetaInfo objects.
 * getPartialTables first lists schemas from information_schema.SCHEMATA. It then runs the SQL text
 * that getTables builds as a prepared statement and groups each table row into a per-schema
 * Vector. getProcedures and getProcedureInfo both call queryProcedureArguments, which returns one
 * row per routine argument, and fold those rows into OZProcedureInfo entries keyed by database
 * plus routine name. The two differ in how the filter is formed and in the extra getReturnValue
 * step. escapeString is a standalone static helper for SQL literals.
 */
package com.ralreto.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;

public class OZMARIADBHandler extends OZGeneralHandler {
    boolean enabled = true;

    public OZMARIADBHandler() {
    }

    /**
     * Doubles each single quote and, when isMySql is false, also doubles each backslash; with
     * isMySql true backslashes pass through. The early returns hand back the input when nothing
     * would change, such as "abc" in either mode or "a\b" when isMySql is true. Example: "O'Brien"
     * gives "O''Brien", and with isMySql false "it's a\b" gives "it''s a\\b". A null expr throws
     * NullPointerException at the first indexOf.
     */
    public static String escapeString(String expr, boolean isMySql) {
        if (expr.indexOf("'") == -1) {
            if (isMySql) {
                return expr;
            }
            if (expr.indexOf("\\") == -1) {
                return expr;
            }
        }
        String ret = StringUtil2.replaceAll(expr, "'", "''");
        if (isMySql) {
            return ret;
        }
        return StringUtil2.replaceAll(ret, "\\", "\\\\");
    }

    /**
     * Returns SQL text, not a result set. The columns are aliased into the
     * DatabaseMetaData.getTables layout, so callers can read the schema from column 1, the name
     * from column 3 and the type from column 4. Each requested type is a parameter, in order.
     */
    public String getTables(Connection conn, String catalog, String schema, String table, String[] types)
            throws SQLException {
        String tableseSql = new StringBuffer().append("SELECT TABLE_SCHEMA TABLE_CAT, NULL  TABLE_SCHEM, ")

                .append(" TABLE_NAME, TABLE_TYPE, TABLE_COMMENT REMARKS,")

                .append(" NULL TYPE_CAT, NULL TYPE_SCHEM, NULL TYPE_NAME,")

                .append(" NULL SELF_REFERENCING_COL_NAME,  NULL REF_GENERATION FROM INFORMATION_SCHEMA.TABLES ")
                .toString();
        // Each requested type adds one ? placeholder. A request for TABLE also adds the literal
        // 'BASE TABLE' right after its placeholder, because INFORMATION_SCHEMA reports ordinary
        // tables under that name. So {"TABLE","VIEW"} gives " WHERE TABLE_TYPE IN (?, 'BASE
        // TABLE', ?)", which still takes two parameters. A null or empty array adds no WHERE, and
        // every row is returned.
        StringBuffer typeFilter = new StringBuffer();
        if (types != null && types.length > 0) {
            typeFilter.append(" WHERE TABLE_TYPE IN (");
            for (int i = 0; i < types.length; i++) {
                if (i > 0) {
                    typeFilter.append(", ");
                }
                typeFilter.append("?");
                if ("TABLE".equals(types[i])) {
                    typeFilter.append(", 'BASE TABLE'");
                }
            }
            typeFilter.append(")");
        }
        // Sorting by type first means one schema's rows can come back in several runs, one per
        // type; getPartialTables handles this by looking up existing vectors.
        return new StringBuffer().append(tableseSql).append(typeFilter).append(" ORDER BY TABLE_TYPE, TABLE_SCHEMA, TABLE_NAME")
                .toString();
    }

    @Override
    public DBMetaInfo getPartialTables(Connection conn, String catalog, boolean requestCross, String[] tableType)
            throws VendorHandlerException {
        if (conn == null) {
            return null;
        }
        DBMetaInfo metaInfo = new DBMetaInfo();
        // A null tableType asks for all seven types. This array also sets how many parameters are
        // bound below, so it must match the one passed to getTables.
        String[] requestTypes = tableType;
        if (requestTypes == null) {
            requestTypes = new String[] { "TABLE", "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM" };
        }
        ResultSet rs = null;
        String prefix = null;
        Statement stmt = null;
        try {
            DatabaseMetaData meta = conn.getMetaData();
            String userName = "";
            if (StringUtil2.isNullOrEmpty(catalog)) {
                meta.getUserName();
            }
            String catalogName = "";
            HashMap schemaHash = new HashMap();
            // The connection's current catalog becomes the current schema of the result.
            catalogName = conn.getCatalog();

            try {
                stmt = conn.createStatement();
                // Every schema gets an empty Vector up front, so schemas without matching tables
                // still appear in the map.
                rs = stmt.executeQuery("select SCHEMA_NAME from information_schema.SCHEMATA ORDER BY SCHEMA_NAME");
                while (rs.next()) {
                    userName = rs.getString(1);
                    schemaHash.put(userName, new Vector());
                }
            } catch (Exception e) {
                e.printStackTrace();

                // If the schema query fails, the current schema falls back to the last schema name
                // read before the failure, or to "" if none was read.
                catalogName = userName;
            } finally {
                // Closing this statement also closes its result set. stmt is cleared so the outer
                // finally only sees the prepared statement assigned next.
                if (stmt != null) {
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException localSQLException) {
                    }
                }
            }

            // getTables returns only SQL text. Its placeholders are bound in the loop below, one
            // per requested type in the same order, with parameter indexes starting at 1.
            PreparedStatement ps = conn.prepareStatement(getTables(conn, null, null, null, requestTypes));
            stmt = ps;
            for (int i = 0; i < requestTypes.length; i++) {
                ps.setString(i + 1, requestTypes[i]);
            }
            rs = ps.executeQuery();
            String check = "";
            String lastTableName = "";

            String schemaName = "";
            // The sentinel makes lastTableName differ from "". When the current catalog is empty,
            // a first row whose schema is null or empty still fetches a vector instead of reusing
            // the null schemaVec.
            if ((catalogName == null) || (catalogName.length() == 0)) {
                lastTableName = "현재 스키마가 공백일 경우 vector를 새로 만드는 케이스를 위해서";
            }
            String tableName = "";
            OZTableInfo obj = null;
            Vector schemaVec = null;
            while (rs.next()) {
                // tableName receives the schema from column 1 (TABLE_SCHEMA aliased as TABLE_CAT),
                // and a null schema is grouped under "". check takes the table name from column 3
                // and, after the loop, holds the last name read.
                tableName = rs.getString(1);
                if (tableName == null) {
                    tableName = "";
                }
                check = rs.getString(3);

                String tableType_s = rs.getString(4);
                int tableType_i = 0;

                // Each type maps to its own bit value, from TABLE 1 up to SYNONYM 64, and BASE
                // TABLE counts as TABLE, so a VIEW row gets 2. A type outside the list skips the
                // row, which then lands in no vector.
                if ((tableType_s.equals("TABLE")) || (tableType_s.equals("BASE TABLE"))) {
                    tableType_i = 1;
                } else if (tableType_s.equals("VIEW")) {
                    tableType_i = 2;
                } else if (tableType_s.equals("SYSTEM TABLE")) {
                    tableType_i = 4;
                } else if (tableType_s.equals("GLOBAL TEMPORARY")) {
                    tableType_i = 8;
                } else if (tableType_s.equals("LOCAL TEMPORARY")) {
                    tableType_i = 16;
                } else if (tableType_s.equals("ALIAS")) {
                    tableType_i = 32;
                } else if (tableType_s.equals("SYNONYM")) {
                    tableType_i = 64;
                } else {
                    continue;
                }
                obj = new OZTableInfo(check, tableType_i);
                // Rows arrive ordered by type and then schema. Consecutive rows of one schema
                // reuse schemaVec, and a schema change looks the vector up rather than creating a
                // new one. Example: rows (db1 table), (db2 table), (db1 view) — the third row
                // switches back to db1 and finds db1's existing vector.
                if (lastTableName.compareTo(tableName) != 0) {
                    lastTableName = tableName;
                    if (schemaHash.containsKey(tableName)) {
                        schemaVec = (Vector) schemaHash.get(tableName);
                    } else {
                        schemaVec = new Vector();
                        schemaHash.put(tableName, schemaVec);
                    }
                }
                schemaVec.add(obj);
            }

            metaInfo.setSchemas(schemaHash);
            metaInfo.setCurrentSchema(catalogName);
            // The probe uses check, the last table name read, or "" when no row matched. A
            // successful query sets the flag true even if it returns no rows. A driver error, or a
            // null result that makes rs.next throw, leaves the flag false instead of failing the
            // whole call.
            if (requestCross) {
                try {
                    rs = meta.getCrossReference(null, null, check, null, null, null);
                    rs.next();
                    metaInfo.setCrossReference(true);
                } catch (SQLException sqle) {
                    metaInfo.setCrossReference(false);
                    sqle.printStackTrace();
                } catch (NullPointerException e) {
                    metaInfo.setCrossReference(false);
                    e.printStackTrace();
                }
            } else {
                metaInfo.setCrossReference(false);
            }
            // Function lists are optional: a failure here is only printed, and the fields keep
            // null.
            try {
                metaInfo.setNumericFunctions(meta.getNumericFunctions());
                metaInfo.setStringFunctions(meta.getStringFunctions());
                metaInfo.setSystemFunctions(meta.getSystemFunctions());
                metaInfo.setTimeDateFunctions(meta.getTimeDateFunctions());
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        } catch (Exception ez) {
            // Any other failure, including one from the prepared statement, surfaces as a
            // VendorHandlerException built from the original exception's toString text.
            throw new VendorHandlerException(ez.toString());
        } finally {
            // stmt now refers to the prepared statement, and closing it closes the table result
            // set. rs is closed separately because by now it may be the cross-reference result
            // set.
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException localSQLException1) {
                }
            }
            stmt = null;
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException localSQLException2) {
                }
            }
        }
        return metaInfo;
    }

    /**
     * Lists routines whose names start with procedureNamePattern, in databases matching catalog,
     * as OZProcedureInfo entries in the result's procedure list. Schemas and function lists stay
     * unset.
     */
    @Override
    public DBMetaInfo getProcedures(Connection conn, String vendor, String catalog, String procedureNamePattern, String columnNamePattern)
            throws VendorHandlerException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String procedureNamePatternF = null;
            // An empty name pattern matches all routines; otherwise it becomes a prefix match. For
            // example, "get" gives "get%", which queryProcedureArguments upper-cases to "GET%".
            if (StringUtil2.isNullOrEmpty(procedureNamePattern)) {
                procedureNamePatternF = "%";
            } else {
                procedureNamePatternF = procedureNamePattern + "%";
            }

            String columnNamePatternF = null;
            if (StringUtil2.isNullOrEmpty(columnNamePattern)) {
                columnNamePatternF = "%";
            } else {
                columnNamePatternF = "%" + columnNamePattern + "%";
            }

            DatabaseMetaData dmd = conn.getMetaData();

            String dbProductName = dmd.getDatabaseProductName();

            // catalog goes into the schema-pattern position, procedureNamePatternF into the name
            // position, and columnNamePatternF into the column position. The query ignores the
            // column pattern and always matches all columns.
            rs = queryProcedureArguments(conn, catalog, catalog, procedureNamePatternF, columnNamePatternF);
            // The statement is taken from the result set so the finally block can close both.
            stmt = rs.getStatement();

            // The vendor's support-function flag decides below whether routines can be typed as
            // functions.
            boolean supportfunction_yn = ResourceManager.getInstance().getOZDBConfigManager()
                    .getVendor(vendor).getSupportfunction();

            ArrayList procedures = new ArrayList();

            int seq = 1;

            String currentName = null;
            boolean has_record = false;

            String prevProcedureName = "";
            while (rs.next()) {
                String procedureName = rs.getString("PROCEDURE_NAME");

                // Entries are keyed by database plus routine name, such as "shop.get_orders", so
                // same-named routines in two databases stay apart.
                String fullName = rs.getString("procedure_cat") + "." + procedureName;

                // A null lookup means no entry exists yet for this name. The new entry is appended
                // in first-seen order and has_record is reset for it; a later row that returns to
                // an existing entry does not reset it.
                OZProcedureInfo known = getOZProcedureInfo(procedures, fullName);
                if (known == null) {
                    known = new OZProcedureInfo();
                    known.setProcedureName(fullName);

                    procedures.add(known);

                    has_record = false;
                }
                String arg_name = rs.getString("COLUMN_NAME");
                // The query's ifnull already turns a missing parameter name into RETURN_VALUE, so
                // this fallback applies only if the column is still null.
                if (arg_name == null) {
                    arg_name = "EMPTY";
                }

                // column_type carries DatabaseMetaData procedureColumn codes (1 IN, 2 INOUT, 4
                // OUT, 5 for a null mode). DATA_TYPE carries java.sql.Types codes. Both come from
                // the CASE expressions in queryProcedureArguments.
                int arg_type = rs.getInt("COLUMN_TYPE");
                int data_type = rs.getInt("DATA_TYPE");
                String data_type_name = rs.getString("TYPE_NAME");

                // A type name containing RECORD is not added, and it sets has_record; after that,
                // only rows typed OTHER (1111) or IN rows are added for this entry. OTHER rows
                // named RESULTSET are always dropped. For example, a routine without parameters
                // yields, through the left join, one row (RETURN_VALUE, 5, 1111, RESULTSET), so it
                // gets an entry with no parameters.
                if (data_type_name.toUpperCase().indexOf("RECORD") >= 0) {
                    has_record = true;
                } else if ((!has_record) || (data_type == 1111) || (arg_type == 1)) {
                    if ((data_type != 1111) || (!data_type_name.equalsIgnoreCase("RESULTSET"))) {
                        int dir = 1;
                        // IN maps to direction 1, and INOUT and OUT both map to 2. A code 5 row
                        // maps to 4 and also records its java.sql.Types code as the routine's
                        // return type. Any other code keeps 1.
                        switch (arg_type) {
                            case 1:
                                dir = 1;
                                break;
                            case 2:
                            case 4:
                                dir = 2;
                                break;
                            case 3:
                                dir = 3;
                                break;
                            case 5:
                                dir = 4;
                                known.setReturnType(data_type);
                                break;
                            default:
                                break;
                        }

                        // Without vendor function support every routine is typed 1. With it, a
                        // routine is typed 2 once a code 5 row is seen, and otherwise keeps
                        // whatever type its entry already has.
                        if (supportfunction_yn == false) {
                            known.setProcedureType(1);
                        } else if (arg_type == 5) {
                            known.setProcedureType(2);
                        }
                        known.addParam(arg_name, data_type, data_type_name, dir, seq);
                    }
                }
            }
            DBMetaInfo metaInfo = new DBMetaInfo();
            metaInfo.setProcedureInfos(procedures);
            return metaInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VendorHandlerException(e.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception k) {
                k.printStackTrace();
            }
        }
    }

    /**
     * Looks up the arguments of the routine named by from_str, written as database.routine,
     * filtered by schemaName. The collected entries are handed to getReturnValue before they are
     * returned.
     */
    @Override
    public DBMetaInfo getProcedureInfo(Connection conn, String vendor, String catalog, String schemaName, String from_str, OZAttributeList attrList)
            throws VendorHandlerException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // from_str must contain a dot. With none, indexOf gives -1 and substring throws, and
            // the catch turns that into VendorHandlerException.
            String catalog_str = from_str.substring(0, from_str.indexOf("."));

            // Only the text after the last dot becomes the name pattern: "shop.get_orders" gives
            // "get_orders", which is upper-cased later to "GET_ORDERS" with no wildcard added. An
            // empty schemaName matches every database.
            rs = queryProcedureArguments(conn, catalog, schemaName, from_str.substring(from_str.lastIndexOf(".") + 1), null);
            stmt = rs.getStatement();

            boolean supportfunction_yn = ResourceManager.getInstance().getOZDBConfigManager()
                    .getVendor(vendor).getSupportfunction();

            ArrayList procedures = new ArrayList();

            int seq = 1;

            String currentName = null;
            boolean has_record = false;

            String prevProcedureName = "";
            // Argument rows are folded into entries by the same rules as in getProcedures, so a
            // change to the filtering in one method should be mirrored in the other.
            while (rs.next()) {
                String procedureName = rs.getString("PROCEDURE_NAME");

                String fullName = rs.getString("procedure_cat") + "." + procedureName;

                OZProcedureInfo known = getOZProcedureInfo(procedures, fullName);
                if (known == null) {
                    known = new OZProcedureInfo();
                    known.setProcedureName(fullName);

                    procedures.add(known);

                    has_record = false;
                }
                String arg_name = rs.getString("COLUMN_NAME");
                if (arg_name == null) {
                    arg_name = "EMPTY";
                }

                int arg_type = rs.getInt("COLUMN_TYPE");
                int data_type = rs.getInt("DATA_TYPE");
                String data_type_name = rs.getString("TYPE_NAME");

                if (data_type_name.toUpperCase().indexOf("RECORD") >= 0) {
                    has_record = true;
                } else if ((!has_record) || (data_type == 1111) || (arg_type == 1)) {
                    if ((data_type != 1111) || (!data_type_name.equalsIgnoreCase("RESULTSET"))) {
                        int dir = 1;
                        switch (arg_type) {
                            case 1:
                                dir = 1;
                                break;
                            case 2:
                            case 4:
                                dir = 2;
                                break;
                            case 3:
                                dir = 3;
                                break;
                            case 5:
                                dir = 4;
                                known.setReturnType(data_type);
                                break;
                            default:
                                break;
                        }

                        if (supportfunction_yn == false) {
                            known.setProcedureType(1);
                        } else if (arg_type == 5) {
                            known.setProcedureType(2);
                        }
                        known.addParam(arg_name, data_type, data_type_name, dir, seq);
                    }
                }
            }
            DBMetaInfo metaInfo = new DBMetaInfo();
            metaInfo.setProcedureInfos(procedures);

            // metaInfo already holds this same list object, so whatever getReturnValue does to the
            // list or its entries shows in the returned result.
            getReturnValue(conn, attrList, procedures);
            return metaInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VendorHandlerException(e.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception k) {
                k.printStackTrace();
            }
        }
    }

    /**
     * Builds the argument rows by joining mysql.proc to information_schema.PARAMETERS. The left
     * join yields one row with a null PARAMETER_NAME for a routine without parameters. The
     * returned ResultSet's statement is never closed by this method; the caller closes it
     * through the ResultSet.
     */
    private ResultSet queryProcedureArguments(Connection con, String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
            throws SQLException {
        String procedureCache = null;

        // The inner select builds the column aliases, and the outer select wraps it as a derived
        // table so the WHERE clause can filter on those aliases. column_type uses DatabaseMetaData
        // procedureColumn codes (IN 1, INOUT 2, OUT 4, and 5 for a null mode). data_type maps type
        // names to java.sql.Types codes, and any unlisted or null type falls to 1111 (OTHER).
        String arrgumentQuery = "select *  from" +
                "(select n.db AS procedure_cat," +
                "'' AS procedure_schem," +
                "n.specific_name AS procedure_name," +
                "ifnull(PARAMETER_NAME,'RETURN_VALUE') AS 'column_name'," +
                "CASE p.PARAMETER_MODE" +
                " WHEN 'IN' THEN 1" +
                " WHEN 'OUT' THEN 4" +
                " WHEN 'INOUT' THEN 2" +
                " ELSE 5 END AS column_type," +
                "CASE p.DATA_TYPE" +
                " WHEN 'tinyint' THEN -6" +
                " WHEN 'smallint' THEN 5" +
                " WHEN 'int' THEN 4" +
                " WHEN 'integer' THEN 4" +
                " WHEN 'decimal' THEN 3" +
                " WHEN 'bigint' THEN -5" +
                " WHEN 'float' THEN 6" +
                " WHEN 'double' THEN 8" +
                " WHEN 'bit' THEN -7" +
                " WHEN 'date' THEN 91" +
                " WHEN 'time' THEN 92" +
                " WHEN 'timestamp' THEN 93" +
                " WHEN 'char' THEN 1" +
                " WHEN 'varchar' THEN 12" +
                " WHEN 'blob' THEN 2004" +
                " WHEN 'clob' THEN 2005" +
                " ELSE 1111 END AS data_type," +
                "ifnull(DATA_TYPE,'RESULTSET') AS TYPE_NAME," +
                "n.type AS ROUTINE_TYPE" +
                "  FROM mysql.proc n left join information_schema.PARAMETERS p on n.db=p.SPECIFIC_SCHEMA and n.specific_name =p.SPECIFIC_NAME" +
                " ) as parameters ";

        // Three placeholders are bound below in order: database pattern, routine-name pattern and
        // column-name pattern.
        String whereClause = " where procedure_cat LIKE ? AND (procedure_name LIKE ?)  AND column_name LIKE ?  ";

        // procedure_schem is always '', so in practice rows are ordered by routine name only. This
        // clause does not fix the order of arguments within one routine.
        procedureCache = " ORDER BY procedure_schem, procedure_name";

        // An empty schemaPattern matches every database.
        String catalogToFind = schemaPattern;
        if (StringUtil2.isNullOrEmpty(schemaPattern)) {
            catalogToFind = "%";
        }
        // toUpperCase runs before the empty check, so procedureNamePattern must not be null; both
        // callers here always pass a non-null value.
        String procedureNamePatternToFind = procedureNamePattern.toUpperCase();
        if (StringUtil2.isNullOrEmpty(procedureNamePattern)) {
            procedureNamePatternToFind = "%";
        }
        // The column pattern is always "%". Because column_name is never null after ifnull, this
        // keeps every argument row.
        String columnNamePatternToFind = "%";

        String statementQuery = arrgumentQuery + whereClause + procedureCache;
        Statement stmt = null;
        PreparedStatement ps = null;

        ps = con.prepareStatement(statementQuery);
        ps.setString(1, catalogToFind);
        ps.setString(2, procedureNamePatternToFind);
        ps.setString(3, columnNamePatternToFind);
        return ps.executeQuery();
    }
}
