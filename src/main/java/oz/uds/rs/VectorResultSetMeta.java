/*
 * Supplies JDBC column metadata from a Vector of column names and an optional Vector of type
 * names, using one-based column indexes. Type names are turned into JDBC type codes by getDataType
 * from DefaultResultSetMeta. VARCHAR is reported whenever no types were given or the index lies
 * outside them.
 */
package oz.uds.rs;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class VectorResultSetMeta extends DefaultResultSetMeta {
  private Vector columnNames;
  private Vector columnTypes;

  public VectorResultSetMeta(Vector postNames) {
    this(postNames, null);
  }

  public VectorResultSetMeta(Vector postNames, Vector columnTypes_) {
    columnNames = postNames;
    columnTypes = columnTypes_;
  }

  public int getColumnCount() throws SQLException {
    if (columnNames == null) {
      return 0;
    }

    return columnNames.size();
  }

  public String getColumnName(int n_index) throws SQLException {
    // Accepts 1 through the column count; e.g. with 3 names, both 0 and 4 throw.
    if (0 < n_index && n_index < (getColumnCount() + 1)) {
      return columnNames.elementAt(n_index - 1).toString();
    }

    throw new SQLException(n_index + " is invalid");
  }

  public String getColumnLabel(int n_index) throws SQLException {
    return getColumnName(n_index);
  }

  public int getColumnType(int n_index) throws SQLException {
    if (columnTypes != null) {
      if (0 < n_index && n_index < (columnTypes.size() + 1)) {
        return getDataType(columnTypes.elementAt(n_index - 1).toString());
      }

      return Types.VARCHAR;
    }

    return Types.VARCHAR;
  }
}
