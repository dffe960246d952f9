/*
 * Wraps a plain JDBC Statement so script code can run SQL strings, logging queries and timeout
 * changes through the script module logger. ExecuteQuery wraps the ResultSet in an OZJSResultSet
 * that is linked back to this wrapper. As with the prepared variant, Close and SetFetchRow do
 * nothing on a null statement, while the other methods throw SQLException.
 */
package oz.script.js.builtin.db;

import com.ralreto.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oz.framework.log.OZLogManager;
import oz.script.js.OZJSResultSet;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZJSStatement {
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ScriptModule");
    private Statement statement  = null;


    public OZJSStatement(Statement statement) {
        this.statement = statement;
    }

    public void Close() throws SQLException {
        if(statement != null) {
            statement.close();
        }
    }

    public OZJSResultSet ExecuteQuery(String a_sql) throws SQLException {
        // Logging happens before the null check, so even a call that then throws leaves its SQL in
        // the debug log.
        logger.debug("DBConnection query :" + a_sql);

        if(statement != null) {
            ResultSet rs = statement.executeQuery(a_sql);
            OZJSResultSet jsrs = new OZJSResultSet(rs);
            // Gives the result set a reference back to the wrapper that produced it.
            jsrs.SetStatement(this);
            return jsrs;
        }
        else {
            throw new SQLException("Statement is null");
        }


    }

    public int ExecuteUpdate(String a_sql) throws SQLException {
        if(statement != null) {
            return statement.executeUpdate(a_sql);
        }
        else {
            throw new SQLException("Statement is null");
        }
    }

    public void SetMaxRows(int a_rows) throws SQLException {
        if(statement != null) {
            statement.setMaxRows(a_rows);
        }
        else {
            throw new SQLException("Statement is null");
        }
    }

    public void SetQueryTimeout(int a_seconds) throws SQLException {
        if(statement != null) {
            // Zero or negative values are skipped, leaving any earlier timeout in place.
            if(a_seconds > 0) {
                try {
                    statement.setQueryTimeout(a_seconds);
                    logger.debug("Statement query timeout : " + a_seconds);
                }
                catch(SQLException _e) {
                    // A driver that rejects the timeout is only logged as a warning, so the script
                    // keeps running without a timeout.
                    logger.warn("Statement query timeout value [" + a_seconds + "] setting error. : " + _e.getMessage());
                }
            }
        }
        else {
            throw new SQLException("Statement is null");
        }
    }

    public void SetFetchRow(int a_rows) throws SQLException {
        if(statement != null) {
            // Unlike SetMaxRows, this silently does nothing when the statement is null.
            statement.setFetchSize(a_rows);
        }

    }
}
