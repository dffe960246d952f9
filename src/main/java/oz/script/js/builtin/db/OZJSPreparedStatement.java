/*
 * Wraps a JDBC PreparedStatement so script code can bind parameters, set limits and run it. Most
 * methods throw SQLException when the wrapped statement is null, but Close and SetFetchRow then do
 * nothing. ExecuteQuery hands the JDBC ResultSet to an OZJSResultSet, so parameters must be bound
 * before executing, and Close releases the statement when the script is done.
 */
package oz.script.js.builtin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oz.script.js.OZJSResultSet;

public class OZJSPreparedStatement {
    /**
     * Stays null when the constructor receives null, which is why every method checks it before
     * use.
     */
    private PreparedStatement statement  = null;


    public OZJSPreparedStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    public void Close() throws SQLException {
        if(statement != null) {
            statement.close();
        }
    }

    public void ClearParameters() throws SQLException {
        if(statement != null) {
            statement.clearParameters();
        }
        else {
            throw new SQLException("PreparedStatement is null");
        }
    }

    public OZJSResultSet ExecuteQuery() throws SQLException {
        if(statement != null) {
            ResultSet rs = statement.executeQuery();
            return new OZJSResultSet(rs);
        }
        else {
            throw new SQLException("PreparedStatement is null");
        }
    }

    public int ExecuteUpdate() throws SQLException {
        if(statement != null) {
            return statement.executeUpdate();
        }
        else {
            throw new SQLException("PreparedStatement is null");
        }
    }

    public void SetMaxRows(int a_rows) throws SQLException {
        if(statement != null) {
            statement.setMaxRows(a_rows);
        }
        else {
            throw new SQLException("PreparedStatement is null");
        }
    }

    public void SetQueryTimeout(int a_seconds) throws SQLException {
        if(statement != null) {
            // Zero or negative seconds are skipped, so SetQueryTimeout(0) leaves any earlier
            // timeout in place rather than clearing it.
            if(a_seconds > 0) {
                try {
                    statement.setQueryTimeout(a_seconds);
                }
                catch(SQLException _e) {
                    // a driver that rejects the timeout is ignored
                }
            }
        }
        else {
            throw new SQLException("PreparedStatement is null");
        }
    }

    /**
     * JDBC parameter indexes start at 1, and setObject lets the driver pick the SQL type from the
     * Java type of the value.
     */
    public void SetParameter(int a_index,Object a_value) throws SQLException {
        if(statement != null) {
            statement.setObject(a_index,a_value);
        }
        else {
            throw new SQLException("PreparedStatement is null");
        }
    }

    /**
     * a_type is a java.sql.Types code that tells the driver which SQL type to convert the value
     * to.
     */
    public void SetParameter(int a_index,Object a_value,int a_type) throws SQLException {
        if(statement != null) {
            statement.setObject(a_index,a_value,a_type);
        }
        else {
            throw new SQLException("PreparedStatement is null");
        }
    }

    public void SetParameter(int a_index,Object a_value,int a_type,int a_scale,byte a_flag) throws SQLException {
        // Throws whatever the arguments are, even when a statement is present.
        throw new SQLException("not supported");
    }

    /**
     * Fetch size is only a hint for how many rows the driver reads at a time, unlike SetMaxRows,
     * which caps the result.
     */
    public void SetFetchRow(int a_rows) throws SQLException {
        if(statement != null) {
            statement.setFetchSize(a_rows);
        }

    }
}
