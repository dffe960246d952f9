/*
 * Exposes rows held as an array of Vectors, one Vector per row, through the JDBC ResultSet calls
 * inherited from DefaultResultSet. The constructor maps each column name to its zero-based
 * position so getString(String) can look it up, while getString(int) takes the one-based JDBC
 * index and subtracts one. next moves a cursor that starts before the first row. getMetaData and
 * the get...Arr methods pass the same names, types and rows on as metadata or as plain String
 * arrays.
 */
package oz.uds.rs;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class VectorResultSet extends DefaultResultSet {
  private Vector[] rows;
  private Vector columnNames;
  private Vector columnTypes;

  /**
   * Zero-based index of the current row, which is -1 until next is first called.
   */
  private int cursor;

  private HashMap columnIndexMap;

  public VectorResultSet(Vector postNames, Vector[] posts) throws SQLException {
    this(postNames, null, posts);
  }

  public VectorResultSet(Vector postNames, Vector columnTypes_, Vector[] posts) throws SQLException {
    columnNames = postNames;
    rows = posts;
    cursor = -1;
    columnTypes = columnTypes_;

    if (postNames != null) {
      columnIndexMap = new HashMap();

      // With duplicate names the later position overwrites the earlier one, so a lookup by name
      // finds the last such column.
      for (int i = 0; i < postNames.size(); i++) {
        columnIndexMap.put(postNames.elementAt(i), new Integer(i));
      }
    }
  }

  public void close() throws SQLException {
    rows = null;
    columnNames = null;
    columnTypes = null;
    columnIndexMap = null;
  }

  public boolean next() throws SQLException {
    cursor++;

    if (cursor < rows.length) {
      return true;
    }

    // Steps back past the end so the cursor stays on the last row; e.g. with 3 rows, a fourth call
    // to next leaves cursor at 2 and returns false.
    cursor--;

    return false;
  }

  public String getString(String postName) throws SQLException {
    int n_index = findColumnIndex(postName);

    if (n_index > -1) {
      try {
        // Any failure here, such as cursor still at -1 or an index beyond the row's length, is
        // rethrown as SQLException, while an unknown name returns null instead.
        return rows[cursor].elementAt(n_index).toString();
      } catch (Exception e) {
        throw new SQLException(e.getMessage());
      }
    }

    return null;
  }

  public String getString(int n_index) throws SQLException {
    if (n_index > 0) {
      try {
        return rows[cursor].elementAt(n_index - 1).toString();
      } catch (Exception e) {
        throw new SQLException(e.getMessage());
      }
    }

    return null;
  }

  private final int findColumnIndex(String postName) {
    if (columnNames == null) {
      return -1;
    }

    if (columnIndexMap != null) {
      Object obj = columnIndexMap.get(postName);

      if (obj != null) {
        return ((Integer)obj).intValue();
      }
    }

    return -1;
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    if (columnTypes != null) {
      return new VectorResultSetMeta(columnNames, columnTypes);
    }

    return new VectorResultSetMeta(columnNames);
  }

  public String[][] getDataArr() {
    String[][] arr_data = new String[rows.length][];

    for (int i = 0; i < rows.length; i++) {
      Vector vet_post = rows[i];

      arr_data[i] = new String[vet_post.size()];
      // copyInto needs every element of the row to be a String, otherwise it throws
      // ArrayStoreException.
      vet_post.copyInto(arr_data[i]);
    }

    return arr_data;
  }

  public String[] getMetaArr() {
    String[] arr_meta = new String[columnNames.size()];

    columnNames.copyInto(arr_meta);

    return arr_meta;
  }

  public String[] getType_sArr() {
    String[] arr_type_s = new String[columnTypes.size()];

    columnTypes.copyInto(arr_type_s);

    return arr_type_s;
  }
}
