/*
 * Serves a fixed table of strings, column names plus rows, through the ResultSet interface without
 * any connection. The constructor maps each name to its 0-based column. The cursor starts before
 * the first row and moves over the data array, and the getString methods read the cell at the
 * cursor. Optional type names or type codes are kept only to build an ArrResultSetMeta in
 * getMetaData. After close all arrays are null: findIndex then returns -1, and methods that read
 * data.length throw.
 */
package oz.uds.rs;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * 2次元 String Array로 표현되는 연결 없는 간이 ResultSet
 * <P>
 */
public class ArrResultSet extends DefaultResultSet implements java.io.Serializable {
    private int     index;
    /**
     * Counter used by getString(String) for names not found in meta. It starts at -1 and is set
     * only in the constructor, so it keeps rising across calls and rows.
     */
    private int     fallbackIndex;
    /**
     * Maps each column name to its 0-based position. It is built only when meta is not null, and
     * for a duplicate name the later position wins.
     */
    private HashMap metaIndex;
    private String[] typeNames;
    /**
     * At most one of typeNames and typeCodes is set, depending on the constructor used;
     * getMetaData checks typeNames first.
     */
    private int[]    typeCodes;

    /** Field(Column) 이름들 */
    public String[]   meta;

    /** Field(Column) 값들 */
    public String[][] data;

    /*
     * Array 2개(String[], String[][])로 ResultSet 생성한다.
     */
    public ArrResultSet(String[] meta, String[][] data) {
        this.meta = meta;
        this.data = data;
        index = -1;
        fallbackIndex = -1;
        if (meta != null) {
            metaIndex = new HashMap();
            for (int i = 0; i < meta.length; i++)
                metaIndex.put(meta[i], new Integer(i));
        }
    }

    /*
     * Array 3개(String[], String[], String[][])로 ResultSet을 생성한다.
     */
    public ArrResultSet(String[] meta, String[] type, String[][] data){
        this(meta, data);
        this.typeNames = type;
    }

    public ArrResultSet(String[] meta, int[] type, String[][] data){
        this(meta, data);
        this.typeCodes = type;
    }

    public void close() throws SQLException{
      this.data = null;
      this.meta = null;
      metaIndex = null;
	  typeNames = null;
	  typeCodes = null;
    }

    /**
     * 현재 간이 ResultSet의 위치(index)를 돌려준다. 실제 위치(0, 1, 2, ...)가 return된다.
     */
    public int getIndex() {
        return index;
    }

    /**
     * 간이 ResultSet의 위치(index)를 강제로 설정한다.
     * <P>
     */
    public void setIndex(int idx) {
        // An index outside 0 to data.length - 1 is ignored, and the cursor keeps its place.
        if (idx > -1 && idx < data.length){
            index = idx;
        }
    }

    /**
     * 간이 ResultSet의 데이터 array를 반환한다.
     */
    public String[][] getData(){
      return data;
    }

    /**
     * 간이 ResultSet의 메타 array를 반환한다.
     */
    public String[] getMeta(){
      return meta;
    }

    /**
     * Comment 【次のレコードに移動】
     *
     */
    public boolean next() {
        // Past the end the cursor steps back, so it stays on the last row. With 3 rows, index 2
        // becomes 3, fails the check, returns to 2 and gives false.
        index++;
        if (index < data.length)
            return true;
         else {
            index--;
            return false;
        }
    }

    /**
     * Comment 【前のレコードに移動】
     *
     */
    public boolean previous() {
        // From row 0 the cursor goes to -1, before the first row, and still returns true. Only
        // from -1 does it stay put and return false.
        index = index - 1;
        if (index > -2)
            return true;
         else {
            index++;
            return false;
        }
    }

    /**
     * Comment 【一番前に移動】
     *
     */
    public void beforeFirst() {
        index = -1;
    }

    /**
     * Comment 【一番後に移動】
     *
     */
    public void afterLast() {
        index = data.length;
    }

    /**
     * Comment 【最初のレコードに移動】
     *
     */
    public boolean first() {
        // Both first and last return true without checking the row count; on empty data, last sets
        // the cursor to -1.
        index = 0;
        return true;
    }

    /**
     * Comment 【最後のレコードに移動】
     *
     */
    public boolean last() {
        index = data.length - 1;
        return true;
    }

    /**
     * Comment 【inBeforeFirst】
     *
     */
    public boolean isBeforeFirst() {
        if (index < 0)
            return true;
         else
            return false;
    }

    /**
     * Comment 【inAfterLast】
     *
     */
    public boolean isAfterLast() {
        if (index > (data.length - 1))
            return true;
         else
            return false;
    }

    /**
     * Comment 【inFirst】
     *
     */
    public boolean isFirst() {
        if (index == 0)
            return true;
         else
            return false;
    }

    /**
     * Comment 【inLast】
     *
     */
    public boolean isLast() {
        if (index == (data.length - 1))
            return true;
         else
            return false;
    }

    /**
     * Comment 【指定した位置の値を返す】
     *
     */
    public String getString(int column_index) {
        // Columns are 1-based here. A column of 0 or less gives null, and so does any exception,
        // such as the cursor at -1 or a column past the row.
        if (column_index > 0) {
            try {
                return (data[index][column_index -1]);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 指定したフィールド名の値を反する
     *
     */
    public String getString(String name) {
        int idx = findIndex(name);
        if (idx > -1) {
            try {
                return data[index][idx];
            } catch (Exception e) {
                return null;
            }
        } else {
            // A name that is not found returns the next column in turn instead. The first such
            // call gives column 0, the second column 1, and so on, until the counter passes the
            // row length and null is returned.
            fallbackIndex++;
            if (fallbackIndex < data[index].length)
                try {
                    return data[index][fallbackIndex];
                } catch (Exception e) {
                    return null;
                }
            else
                return null;
        }
    }

    /**
     * 渡されたname引数からmetaの indexを返す。見つからない場合は-1を返す。
     * <P>
     *
     * @param name フィールド名
     */
    public final int findIndex(String name) {
        if (meta == null) {
            return -1;
        }
        Object retobj = metaIndex.get(name);
        if (retobj != null)
          return ((Integer)retobj).intValue();
        else
          return -1;
    }
 
    /**
     * 간이 ResultSet의 meta 정보를 돌려준다.
     * <P>
     */
    public ResultSetMetaData getMetaData() {
      if (typeNames != null) {
        return new ArrResultSetMeta(meta, typeNames);
      } else if (typeCodes != null) {
    	return new ArrResultSetMeta(meta, typeCodes);
      } else {
    	return new ArrResultSetMeta(meta);
      }
    }

    /**
     * 특정 column이 아닌, 원하는 meta 정보를 돌려준다.
     */
    public ResultSetMetaData getMetaData(String[] names) {
      if (typeNames != null) {
        String[] newTypeNames = new String[names.length];
        for (int i=0; i<names.length; i++) {
          for (int j=0; j<meta.length; j++) {
            // Names are matched to meta by equals. A requested name with no match leaves a null
            // type and makes the method return null.
            if (meta[j].equals(names[i])) {
              newTypeNames[i] = typeNames[j];
              break;
            }
          }
          // 잘못된 meta name
          if (newTypeNames[i] == null) {
            return null;
          }
        }
        return new ArrResultSetMeta(names, newTypeNames);
      } else if (typeCodes != null) {
        int[] newTypeCodes = new int[names.length];
        for (int i=0; i<names.length; i++) {
          for (int j=0; j<meta.length; j++) {
            // Here an unmatched name is not rejected; it keeps the int array default of 0 as its
            // type code.
            if (meta[j].equals(names[i])) {
              newTypeCodes[i] = typeCodes[j];
              break;
            }
          }
        }
        return new ArrResultSetMeta(names, newTypeCodes);
      }
      else
        return new ArrResultSetMeta(names);
    }

}
