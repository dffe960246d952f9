/*
 * Supplies raw data for the helper by running a SQL query on the inherited connection and copying
 * every row into an in-memory ArrResultSet of column names, JDBC type codes and string values.
 * getResultSet hands the query and this store to the helper, which calls getRawData back when it
 * needs data. freeResultSet and close clear both this store and the helper.
 */
package oz.uds.md;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import oz.uds.OZUserDataStoreException;
import oz.uds.basic.JDBCBasedUDS;
import oz.uds.rs.ArrResultSet;

public abstract class JDBCBasedMDUds extends JDBCBasedUDS {
    protected DefaultMDHelper core;

    protected JDBCBasedMDUds(DefaultMDHelper mdh) {
        core = mdh;
    }

    public ResultSet getResultSet(String query) throws OZUserDataStoreException {
        if (log) {
            log("############### getResultSet ##################");
        }

        return core.getResultSet(query, this);
    }

    public Object getRawData(String query) throws OZUserDataStoreException {
        String[] metaOut = null;
        int[] typeOut = null;
        String[][] record = null;

        try {
            stmt = conn.createStatement();
            // processCommand rewrites the query text before it is executed; the statement is kept
            // in the inherited stmt field.
            query = processCommand(query);
            ResultSet tmp_rs = stmt.executeQuery(query);
            if (tmp_rs == null) {
                throw new OZUserDataStoreException("ResultSet is Null");
            }

            ResultSetMetaData rsmd = tmp_rs.getMetaData();
            if (rsmd == null) {
                throw new OZUserDataStoreException("ResultSetMetaData is Null");
            }
            if (log) {
                log("## ResultSet 얻기 성공 ##");
            }

            int count = rsmd.getColumnCount();
            metaOut = new String[count];
            typeOut = new int[count];

            // JDBC columns are 1-based while the arrays are 0-based, hence i + 1.
            for (int i = 0; i < count; i++) {
                metaOut[i] = rsmd.getColumnName(i + 1);
                typeOut[i] = rsmd.getColumnType(i + 1);
            }
            if (log) {
                log("## 메타정보 얻기 성공 ##");
            }

            Vector vc = new Vector(100);
            // Every row is read into memory as strings; a query that returns no rows yields an
            // empty record array.
            while (tmp_rs.next()) {
                String[] tmp_record = new String[count];
                for (int i = 0; i < count; i++) {
                    tmp_record[i] = tmp_rs.getString(i + 1);
                }
                vc.addElement(tmp_record);
            }

            record = new String[vc.size()][];
            vc.copyInto(record);

            if (log) {
                log("## 데이터 얻기 성공 ##");
            }
        } catch (SQLException sqle) {
            throw new OZUserDataStoreException(sqle.getMessage());
        }

        if (log) {
            log("## meta ##");
        }
        if (log) {
            print(metaOut);
        }
        if (log) {
            log("## type ##");
        }
        if (log) {
            print(typeOut);
        }
        if (log) {
            log("## data ##");
        }
        if (log) {
            print(record);
        }

        if (metaOut == null || record == null) {
            if (log) {
                log("데이터가 없음");
            }
            throw new OZUserDataStoreException("Data is Invalide");
        }

        return new ArrResultSet(metaOut, typeOut, record);
    }

    public void freeResultSet(ResultSet rs) {
        super.freeResultSet(rs);
        core.freeResultSet(rs);
    }

    public void close() {
        super.close();
        core.close();
    }
}
