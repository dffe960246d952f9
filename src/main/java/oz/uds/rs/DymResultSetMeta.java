/*
 * Reports the fixed column names it is given as metadata, with every column typed VARCHAR.
 * Positions are 1-based; an index outside 1 to the name count, or a null name array, raises
 * SQLException.
 */
package oz.uds.rs;

import java.sql.SQLException;
import java.sql.Types;

/**
 * 제목만 pivot형식으로 바꾼 ResultSet
 * <P>
 */
class DymResultSetMeta extends DefaultResultSetMeta{
  
  protected String[] META;
  
  DymResultSetMeta(String[] names){
    META = names;
  }
  
  public int getColumnCount() throws SQLException {
    if (META != null) 
      return META.length;
    
    throw new SQLException("META is null");
  }

  public String getColumnName(int index) throws SQLException {
    if (0 < index && index < META.length + 1)
      return META[index - 1];
    
    throw new SQLException("Can't find clolumn name as given index");
  }
  
  public String getColumnLabel(int index) throws SQLException {
    return getColumnName(index);
  }

  public int getColumnType(int index) throws SQLException {
    return Types.VARCHAR;
  }
}
