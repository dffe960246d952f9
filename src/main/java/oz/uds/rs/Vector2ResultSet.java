/*
 * Serves rows held in a Vector of Vectors, with a Vector of column names, as a forward-only
 * ResultSet without a connection. The constructor maps each name to its 0-based position. next
 * moves the row counter and caches the current row Vector, which both getString methods read.
 * Values are turned to text with toString, and the get...Arr methods copy the Vectors into plain
 * arrays.
 */
package oz.uds.rs;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Vector로 표현되는 연결 없는 간이 ResultSet
 * <P>
 *
 */
public class Vector2ResultSet extends DefaultResultSet implements Serializable {
    private Vector rows;
    private Vector names;
    private Vector typeNames;
    /**
     * Null before the first next and after next runs past the end, which makes both getString
     * methods return null.
     */
    private Vector currentRow = null;
    private int    rowIndex;
    private HashMap nameIndex;

    /*
     * Vector 2개로 ResultSet 생성한다.
     */
    public Vector2ResultSet(Vector names, Vector rows) throws SQLException{
      this(names, null, rows);
    }

    /*
     * Vector 3개로 ResultSet을 생성한다.
     */
    public Vector2ResultSet(Vector names, Vector typeNames, Vector rows)
        throws SQLException {
      this.names = names;
      this.typeNames = typeNames;
      this.rows = rows;
      rowIndex = -1;
      if (names != null) {
        nameIndex = new HashMap();
        for (int i = 0; i < names.size(); i++)
          nameIndex.put(names.elementAt(i), new Integer(i));
      }
    }

    public void close() throws SQLException {
      this.rows = null;
      this.names = null;
      this.typeNames = null;
      this.currentRow = null;
      this.nameIndex = null;
    }

    /**
     * Comment 【次のレコードに移動】
     *
     */
    public boolean next() throws SQLException {
        rowIndex++;
        if (rowIndex < rows.size()) {
            // Rows are cast to Vector, so each element of rows must be one.
            currentRow = (Vector) rows.elementAt(rowIndex);
            return true;
        } else {
            // Past the end the counter stays on the last row, but the cached row is dropped.
            rowIndex--;
            currentRow = null;
            return false;
        }
    }

    /**
     * 指定したフィールド名の値を反する
     *
     */
    public String getString(String name) throws SQLException {
        if (currentRow == null) {
            return null;
        }
        int idx = indexOfName(name);
        if (idx > -1) {
            try {
                // Any non-null element is converted with toString; a null element throws inside
                // the try and yields null.
                return currentRow.elementAt(idx).toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Comment 【指定した位置の値を返す】
     *
     */
    public String getString(int idx) throws SQLException {
        if (currentRow == null) {
            return null;
        }
        if (idx > 0) {
            try {
                return currentRow.elementAt(idx - 1).toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Positions are 0-based here, while getString(int) takes 1-based positions.
     */
    private final int indexOfName(String name) {
        if (names == null) {
            return -1;
        }
        if (nameIndex != null) {
          Object idx = nameIndex.get(name);
          if (idx != null) return ((Integer)idx).intValue();
        } 
        return -1;
    }
    
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        if (typeNames != null) {
            return new VectorResultSetMeta(names, typeNames);
        } else {
            return new VectorResultSetMeta(names);
        }
    }

    /** 2차원 배열데이터를 반환한다*/
    public String[][] getDataArr() {
      String[][] ret = new String[rows.size()][];
      for (int i=0; i<rows.size(); i++) {
        Vector v = (Vector)rows.elementAt(i);
        ret[i] = new String[v.size()];
        // copyInto needs every element to be a String, otherwise it throws an ArrayStoreException;
        // getString, by contrast, accepts any object.
        v.copyInto(ret[i]);
      }
      return ret;
    }

    /** meta 배열데이터를 반환한다 */
    public String[] getMetaArr() {
      String[] ret = new String[names.size()];
      names.copyInto(ret);
      return ret;
    }

    /* type명 배열데이터를 반환한다 */
    public String[] getType_sArr() {
      String[] ret = new String[typeNames.size()];
      typeNames.copyInto(ret);
      return ret;
    }
}
