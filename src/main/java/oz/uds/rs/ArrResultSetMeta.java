package oz.uds.rs;

import java.sql.SQLException;
import java.sql.Types;

/**
 * ArrResultSet의 메타 정보
 * <P>
 */
public class ArrResultSetMeta extends DefaultResultSetMeta {

    /** field name list */
    protected String[] meta;

    /** field type list (type 이름 또는 java.sql.Types 코드) */
    protected String[] type_s;
    /**
     * The constructors set at most one of type_s and type_i. getColumnType checks type_s first.
     */
    protected int[] type_i;

	/**
	 * constructor
	 */
    public ArrResultSetMeta(String[] meta){
      this.meta = meta;
    }

	/**
	 * constructor
	 */
    public ArrResultSetMeta(String[] meta, String type[]){
      this.meta = meta;
      this.type_s = type;
    }

	/**
	 * constructor
	 */
    public ArrResultSetMeta(String[] meta, int type[]){
      this.meta = meta;
      this.type_i = type;
    }

	/**
	 * ResultSet의 field 개수를 반환한다.
	 */
    public int getColumnCount() throws SQLException {
		return meta.length;
    }

    /**
     * 지정한 위치의 filed 이름을 반환한다.
     */
    public String getColumnName(int index) throws SQLException {
		// index is 1-based. With 3 names, 1 to 3 are valid and 0 or 4 throw.
		if (0 < index && index < getColumnCount() + 1) {
		    return meta[index - 1];
		} else {
		    throw new SQLException();
		}
    }

    /**
     * 지정한 위치 표시 이름을 반환한다.
     */
    public String getColumnLabel(int index) throws SQLException {
        return getColumnName(index);
    }

    /*
     * ResultSet을 구성하는 해당 field의 type.을 반환한다.
     */
    public int getColumnType(int index) throws SQLException {

      if( type_s != null){
        // Unlike getColumnName, a position outside the type array gives VARCHAR instead of
        // throwing. Type names are mapped by the inherited getDataType.
        if ( 0 < index && index < type_s.length + 1) {
          return getDataType(type_s[index - 1]);
        } else {
          return Types.VARCHAR;
        }
      }

      if( type_i != null){
        if ( 0 < index && index < type_i.length + 1) {
          return type_i[index - 1];
        } else {
          return Types.VARCHAR;
        }
      }

      return Types.VARCHAR;
    }

}
