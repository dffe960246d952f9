/*
 * Supplies T-SQL string concatenation and a table listing that merges JDBC metadata with synonyms
 * read from sys.synonyms. getPartialTables collects schema names from DatabaseMetaData.getSchemas
 * to pick the current schema, then groups each getTables row into a per-schema Vector. If no
 * SYNONYM row came back, it queries sys.synonyms and adds those as type 64 into the same map.
 * Driver class names are checked to turn on synonym reporting for an Oracle connection and to pass
 * a schema pattern of "%" for an AS400 connection. Failures inside getPartialTables are printed
 * rather than thrown.
 */
package com.ralreto.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import oracle.jdbc.driver.OracleConnection;

import oz.util.StringUtil2;

public class OZMSSQLHandler extends OZGeneralHandler {

    public OZMSSQLHandler() {
    }

    /**
     * Joins the expressions with the T-SQL + operator: {"a","b","c"} gives "a + b + c". A single
     * argument is returned as is, and an empty array gives "". The arguments are neither quoted
     * nor escaped.
     */
    @Override
    public String makeConcatStatement(String[] args) {

        StringBuffer ret = new StringBuffer();
        if (args.length == 0)
            return ret.toString();
        if (args.length == 1)
            return args[0];
        ret.append(args[0]);
        for (int i = 1; i < args.length; i++) {
            ret.append(" + " + args[i]);
        }
        return ret.toString();
    }

    @Override
    public DBMetaInfo getPartialTables(Connection conn, String schemaPattern, boolean requestCross, String[] tableType)
            throws VendorHandlerException {
        if (conn == null) {
            return null;
        }

        DBMetaInfo metaInfo = new DBMetaInfo();
        String[] requestTypes = tableType;
        if (requestTypes == null) {
            requestTypes = new String[] { "TABLE", "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM" };
        }

        ResultSet rs = null;
        String prefix = null;
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // An empty schemaPattern defaults to the user name, which is then matched against the
            // schema list to pick the current schema.
            if (StringUtil2.isNullOrEmpty(schemaPattern)) {
                schemaPattern = meta.getUserName();
            }
            // The driver is recognised by exact class name, so the cast runs only for that class;
            // setIncludeSynonyms makes that driver report synonyms from getTables.
            if (conn.getClass().getName().trim()
                    .equalsIgnoreCase("oracle.jdbc.driver.OracleConnection")) {
                System.out.println("It's a Oracle Driver");
                ((OracleConnection) conn).setIncludeSynonyms(true);
            }

            boolean schemaExist = false;
            String schemaName = "";
            HashMap schemaHash = new HashMap();
            String currentSchema = null;

            boolean as400flag = false;
            try {
                rs = meta.getSchemas();
                while (rs.next()) {
                    schemaName = rs.getString(1);

                    schemaHash.put(schemaName, new Vector());
                    // currentSchema follows each schema read until one equals schemaPattern
                    // ignoring case, then stays on it; with no match it ends as the last schema
                    // listed. Example: for schemas dbo, guest, sales, the pattern GUEST gives
                    // guest and the pattern x gives sales.
                    if (!schemaExist) {
                        currentSchema = schemaName;
                    }
                    if ((schemaPattern != null)
                            && (!schemaPattern.trim().equals("")) && (!schemaExist)
                            && (schemaPattern.compareToIgnoreCase(schemaName) == 0))
                        schemaExist = true;
                }
            } catch (Exception e) {
                e.printStackTrace();

                // On failure the current schema is the last name read before it, or "" if none was
                // read.
                currentSchema = schemaName;
            }

            try {
                // An AS400 connection gets schema pattern "%". Any other connection falls through
                // to getTables with a null schema pattern.
                if (conn.getClass().getName()
                        .trim()
                        .equalsIgnoreCase("com.ibm.as400.access.AS400JDBCConnection")) {

                    rs = meta.getTables(null, "%", null, requestTypes);
                    as400flag = true;
                }
            } catch (NoClassDefFoundError e) {
            }

            if (as400flag == false) {
                rs = meta.getTables(null, null, null,
                        requestTypes);
            }

            String check = "";
            String lastTableName = "";

            // The sentinel makes lastTableName differ from "", so with an empty current schema a
            // first row with a null schema still fetches a vector instead of using the null
            // schemaVec.
            if ((currentSchema == null) || (currentSchema.length() == 0)) {
                lastTableName = "현재 스키마가 공백일 경우 vector를 새로 만드는 케이스를 위해서";
            }
            String tableName = "";
            OZTableInfo obj = null;
            Vector schemaVec = null;
            boolean syn_yn = false;
            while (rs.next()) {
                // getTables puts the schema in column 2, the table name in column 3 and the type
                // in column 4. check ends up holding the last name read.
                tableName = rs.getString(2);
                if (tableName == null) {
                    tableName = "";
                }
                check = rs.getString(3);

                if (conn.getClass().getName().trim().equalsIgnoreCase("oracle.jdbc.driver.OracleConnection")) {
                    // Oracle names starting with BIN$ belong to recycle-bin objects and are
                    // skipped.
                    if (check.startsWith("BIN$")) {
                        continue;
                    }
                }

                String tableType_s = rs.getString(4);
                int tableType_i = 0;
                // Only these exact type strings map to bit values 1 to 64, and any other type
                // skips the row. A SYNONYM row also sets syn_yn, which suppresses the sys.synonyms
                // query below.
                if (tableType_s.equals("TABLE")) {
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

                    syn_yn = true;
                } else {
                    continue;
                }
                obj = new OZTableInfo(check, tableType_i);
                // A schema change looks the vector up in the map, so a schema whose rows come in
                // several runs still collects into one vector.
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

            // When getTables reported no synonyms, they are read from sys.synonyms instead, each
            // as type 64 under the schema name from user_name(schema_id). Any failure in this
            // block is swallowed, and the map keeps whatever was added so far.
            if (syn_yn == false) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT obj.object_id as [ObjectId],");
                sql.append(" obj.name as [Name],");
                sql.append(" user_name(obj.schema_id) as [Schema],");
                sql.append(" obj.create_date as [CreateDate],");
                sql.append(" obj.base_object_name as [BaseObjectName]");
                sql.append(" FROM sys.synonyms obj");
                sql.append(" LEFT OUTER JOIN sys.extended_properties AS ppt");
                sql.append(" ON obj.object_id = ppt.major_id");
                sql.append(" AND ppt.minor_id = 0");
                sql.append(" AND ppt.name = 'MS_Description'");
                sql.append(" WHERE 1=1");

                Statement objectStmt = null;
                try {
                    // The table result set is closed first because rs is reused for the synonym
                    // rows.
                    rs.close();
                    objectStmt = conn.createStatement();
                    rs = objectStmt.executeQuery(sql.toString());

                    while (rs.next()) {
                        check = rs.getString("Name");

                        String synSchema = rs.getString("Schema");

                        OZTableInfo synObj = new OZTableInfo(check,
                                64);
                        // lastTableName still holds the last table schema, so a synonym in that
                        // schema reuses schemaVec directly; other schemas are found or created in
                        // the map.
                        if (lastTableName.compareTo(synSchema) != 0) {
                            lastTableName = synSchema;
                            if (schemaHash.containsKey(synSchema)) {
                                schemaVec = (Vector) schemaHash.get(synSchema);
                            } else {
                                schemaVec = new Vector();
                                schemaHash.put(synSchema, schemaVec);
                            }
                        }
                        schemaVec.add(synObj);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (rs != null)
                            rs.close();
                        if (objectStmt != null)
                            objectStmt.close();
                    } catch (Exception localException2) {
                    }
                }
            }
            metaInfo.setSchemas(schemaHash);
            metaInfo.setCurrentSchema(currentSchema);
            if (requestCross) {
                try {
                    // check here is the last name read, which may be a synonym name if the synonym
                    // query ran.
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
            try {
                metaInfo.setNumericFunctions(meta.getNumericFunctions());
                metaInfo.setStringFunctions(meta.getStringFunctions());
                metaInfo.setSystemFunctions(meta.getSystemFunctions());
                metaInfo.setTimeDateFunctions(meta.getTimeDateFunctions());
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        } catch (Exception e) {
            // Any failure is only printed, and the call still returns metaInfo with whatever
            // fields were set before it.
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException localSQLException1) {
                }
            }
        }
        return metaInfo;
    }
}
