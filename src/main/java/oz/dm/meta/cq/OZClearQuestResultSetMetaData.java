/*
 * Holds column names and JDBC type codes computed by OZClearQuestResultSet and returns them by
 * 1-based index.
 */
package oz.dm.meta.cq;

import java.sql.SQLException;

import oz.uds.AbstractResultSetMeta;
import oz.uds.ResultSetMetaSkeleton;

public class OZClearQuestResultSetMetaData extends AbstractResultSetMeta {
  private String[] columnNames;
  private int[] columnTypes;

  public OZClearQuestResultSetMetaData( String[] columnNames, int[] columnTypes ) {
    this.columnNames = columnNames;
    this.columnTypes = columnTypes;
  }

  public int getColumnCount() throws SQLException {
    return columnNames.length;
  }

  public String getColumnName(int column) throws SQLException {
    // Valid indexes run from 1 to the number of names; 0, a negative index or a higher one throws
    // SQLException.
    if ( 1 <= column && column <= getColumnCount() ) {
      return columnNames[ column - 1 ];
    }
    throw new SQLException( "The column index is invalid" );
  }

  public int getColumnType(int column) throws SQLException {
    if ( 1 <= column && column <= getColumnCount() ) {
      return columnTypes[ column - 1 ];
    }
    throw new SQLException( "The column index is invalid : " + column );
  }

  public String getColumnTypeName(int column) throws SQLException {
    // Translates the stored type code into a name through ResultSetMetaSkeleton.typeName.
    return ResultSetMetaSkeleton.typeName( columnTypes[ column - 1 ] );
  }
}
