/*
 * Presents the rows of an ArrResultSet, filtered by a condition and, for a child level, tied to a
 * parent MDResultSet. next() advances only while the following row meets every condition pair, so
 * a child returns the run of consecutive matching rows starting at the parent's current row. When
 * RawDataMDHelper builds a child, parent and child wrap the same ArrResultSet and so move one
 * shared cursor. They compare their recorded index values to tell whose turn it is.
 */
package oz.uds.md;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;

import java.util.Properties;
import oz.uds.rs.ArrResultSet;
import oz.uds.rs.ArrResultSetMeta;
import oz.uds.rs.DefaultResultSet;

public class MDResultSet extends DefaultResultSet {
    private ArrResultSet rs;

    private Properties condition;

    private MDResultSet parent;

    private String[] meta;

    /**
     * Cursor position of the last row this set returned; -1 before the first row.
     */
    private int index = -1;

    public MDResultSet(ArrResultSet rs, MDResultSet parent, String[] meta,
        Properties condition) {
        this.rs = rs;
        this.parent = parent;
        this.condition = condition;
        this.meta = meta;
    }

    public boolean next() throws SQLException {
        if (rs == null) {
            return false;
        }

        boolean flag = false;
        if (parent != null) {
            // The parent has moved past this set's last row, so the current row is tested in place
            // without advancing, and the row the parent landed on can start this set's run.
            if (parent.index > index) {
                flag = matchesCondition();
            } else if (hasNextMatch()) {
                flag = rs.next();
            } else {
                flag = false;
            }
        } else {
            if (hasNextMatch()) {
                flag = rs.next();
            } else {
                flag = false;
            }
        }

        if (flag) {
            index = rs.getIndex();
        }
        return flag;
    }

    /**
     * Peeks by stepping forward, testing the row and stepping back, so the cursor ends where it
     * started. With no condition it returns true without peeking and lets rs.next() decide.
     */
    private boolean hasNextMatch() throws SQLException {
        if (rs == null) {
            return false;
        }

        if (condition == null) {
            return true;
        }

        if (rs.next()) {
            if (matchesCondition()) {
                rs.previous();
                return true;
            } else {
                rs.previous();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Every pair must hold. Example: {DEPT=10, STATE!=X} accepts a row with DEPT 10 and STATE Y
     * but rejects one with STATE X. A null column value fails either kind of test.
     */
    private boolean matchesCondition() throws SQLException {
        if (rs == null) {
            return false;
        }

        if (condition == null) {
            return true;
        }

        Enumeration enums = condition.propertyNames();

        while (enums.hasMoreElements()) {
            String key = (String) enums.nextElement();
            if (key.endsWith("!")) {
                // a key ending in "!" requires the column to differ from the value
                String nKey = key.substring(0, key.length() - 1);
                String value = rs.getString(nKey);
                if (value == null
                    || value.equals(condition.getProperty(nKey + "!", ""))) {
                    return false;
                }
            } else {
                String value = rs.getString(key);
                if (value == null
                    || !value.equals(condition.getProperty(key, ""))) {
                    return false;
                }
            }
        }

        return true;
    }

    public String getString(String columnName) {
        return rs.getString(columnName);
    }

    /**
     * With no data, which is the helper's empty case, the metadata is built from the column names
     * alone.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        ResultSetMetaData meta = null;
        if (rs == null) {
            meta = new ArrResultSetMeta(this.meta);
        } else {
            meta = rs.getMetaData(this.meta);
        }

        if (meta == null) {
            throw new SQLException("Data Type Invalide");
        }

        return meta;
    }
}
