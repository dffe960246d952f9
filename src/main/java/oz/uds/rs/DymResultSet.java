package oz.uds.rs;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 지정한 ResultSet을 Transpose Matrix형식으로 ResultSet을 돌려준다
 * <P>
 * 원래 ResultSet의 각 row의 각 column이 ROWIDX, COLUMN, VALUE 세 field를 가진 한 row가 된다.
 * <P>
 * 원래 ResultSet은 앞으로만 이동하므로 Forward-Only이면 된다.
 */
public class DymResultSet extends DefaultResultSet {

  protected java.sql.ResultSet rSet;
  protected java.sql.ResultSetMetaData rMeta;

  /**
   * 현재까지 이동한 IDX
   * <P>
   */
  protected int index = 0;

  /**
   * Column count of the source. It must be nonzero, since next() takes index modulo it.
   */
  protected int metaCol = 0;

  protected final static String[] META = { "ROWIDX", "COLUMN", "VALUE" };

  /**
   * 생성자.
   *
   * @param rs 변환할 ResultSet
   *
   * @throws SQLException rs의 meta 정보를 읽지 못할 경우
   */
  public DymResultSet(java.sql.ResultSet rs) throws SQLException{

    rSet = rs;
    rMeta = rSet.getMetaData();;
    metaCol = rMeta.getColumnCount();
  }

  /**
   * 다음레코드로 이동한다.
   *
   * @return 없으면 false. 다음 레코드에 이동 성공했다면 true.
   */
  public boolean next() throws SQLException{
    // A new source row is fetched each time index is a multiple of metaCol. With 3 columns, calls
    // 1 and 4 advance the source; calls 2, 3, 5 and 6 do not.
    if ( (index % metaCol) == 0 && !rSet.next())
      return false;

    index++;
    return true;
  }

  public void close() throws SQLException{
    if ( rSet != null)
      rSet.close();
  }
 
  public String getString(String name) throws SQLException{
    switch ( findIndex(name) ) {

      case 0 :
        // For cell index 5 with 3 columns, ROWIDX is (5-1)/3+1 = 2 and the source column is
        // (5-1)%3+1 = 2.
        return new Integer( ( (index -1)/ metaCol) +1).toString();
      case 1 :
        return rMeta.getColumnName((index -1) % metaCol + 1);
      case 2 :
        // Reads the source's current row, which stays put until metaCol cells have been emitted.
        return rSet.getString((index -1) % metaCol + 1);
      default :
        break;
    }

    throw new SQLException("Can't find clolumn name as given index");
  }

  /**
   * 渡されたname引数からMETAの indexを返す。見つからない場合は-1を返す。
   * <P>
   *
   * @param name フィールド名
   */
  public final int findIndex(String name) {
    if (META == null)
      return -1;

    for (int i = 0; i < META.length; i++) {
      // Names match case-sensitively. A null name throws NullPointerException.
      if (name.equals(META[i]))
        return i;
    }
    return -1;
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    return new DymResultSetMeta(META);
  }

}
