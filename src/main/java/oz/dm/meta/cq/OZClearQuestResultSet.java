/*
 * Adapts an executed ClearQuest result set to the JDBC ResultSet interface and reads every value
 * as a string. Columns are looked up by label through columnIndexes, and numeric indexes go
 * through the data set's field array. getMetaData may advance the cursor one row to classify date
 * columns; pendingRow then makes the next call to next() return that row instead of moving again.
 */
package oz.dm.meta.cq;

import com.rational.clearquest.cqjni.CQException;
import com.rational.clearquest.cqjni.CQResultSet;
import com.rational.clearquest.cqjni.CQSession;

import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import oz.dm.meta.OZAbstractField;
import oz.uds.ResultSetSkeleton;

public class OZClearQuestResultSet extends ResultSetSkeleton {
  private boolean lastWasNull;
  private CQResultSet cqResultSet;
  private CQSession session;

  /**
   * field name과 그 값의 index간에 mapping을 위해 사용한다.
   */
  private HashMap columnIndexes;

  private OZAbstractField[] fields;

  /**
   * Set when toSqlType has already moved to a row; the next call to next() clears it.
   */
  private boolean pendingRow;

  public OZClearQuestResultSet( CQSession session, CQResultSet result, OZAbstractField[] fields )
    throws SQLException
  {
    this.session = session;
    this.cqResultSet = result;
    this.columnIndexes = new HashMap();
    this.fields = fields;

    try
    {
      // Labels are stored upper-cased against 1-based indexes, matching ClearQuest's column
      // numbering.
      long columnCount = cqResultSet.GetNumberOfColumns();
      for ( int i=0; i<columnCount; i++ )
      {
        columnIndexes.put( cqResultSet.GetColumnLabel( i + 1 ).toUpperCase(), new Integer( i + 1 ) );
      }
    }
    catch ( CQException cqe )
    {
      throw new SQLException( "Failed to get column information; " + cqe.getLocalizedMessage() );
    }
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      int columnCount = (int)this.cqResultSet.GetNumberOfColumns();
      String[] columnNames = new String[ columnCount ];
      int[] columnTypes = new int[ columnCount ];
      for ( int i=0; i<columnCount; i++ )
      {
        columnNames[ i ] = cqResultSet.GetColumnLabel( i + 1 );
        // Also stores the label in its original case, so getString finds it without upper-casing.
        columnIndexes.put( columnNames[ i ], new Integer( i + 1 ) );

        columnTypes[ i ] = toSqlType( cqResultSet.GetColumnType( i + 1 ), columnNames[ i ] );
      }
      return new OZClearQuestResultSetMetaData( columnNames, columnTypes );
    }
    catch ( CQException cqe )
    {
      throw new SQLException( "Failed to get meta data from ClearQuest result set; "
        + cqe.getLocalizedMessage() );
    }
  }

  public boolean wasNull() {
    return lastWasNull;
  }

  /**
   * Tries the name as given, then upper-cased, and reads from the current row; it never updates
   * lastWasNull.
   */
  public String getString( String columnName ) throws SQLException {
    Object obj = columnIndexes.get( columnName );
    if ( null == obj )
    {
      obj = columnIndexes.get( columnName.toUpperCase() );
    }
    if ( null == obj )
    {
      throw new SQLException( "Cannot find value of " + columnName );
    }
    try {
      return cqResultSet.GetColumnValue( ( (Integer) obj ).intValue() );
    }
    catch ( CQException cqe ) {
      throw new SQLException( "Failed to retrieve value of field; "
        + columnName + " - " + cqe.getLocalizedMessage() );
    }
  }

  public String getString( int columnIndex ) throws SQLException {
    // Index 1 means fields[0]; the value is then looked up by that field's name, not by column
    // position.
    return getString( fields[ columnIndex - 1 ].getFieldName() );
  }

  public boolean next() throws SQLException {
    try {
      if ( pendingRow ) // 이미 이전에 포워딩된 레코드.
      {
        pendingRow = false;
        return true;
      }
      // MoveNext returning 1 means a row is available; any other value ends the iteration.
      return 1 == cqResultSet.MoveNext();
    }
    catch ( CQException cqe ) {
      throw new SQLException( "Failed to read data from ClearQuest result set; "
        + cqe.getLocalizedMessage() );
    }
  }

  // ClearQuest 컬럼 타입 코드를 java.sql.Types 값으로 변환한다.
  private int toSqlType( long cqType, String columnName ) throws SQLException {
    // Codes outside 1 to 6 fall back to VARCHAR, and only code 5 reads data.
    int cq = (int)cqType;
    switch ( cq ) {
      case 1 : return Types.CHAR;
      case 2 : return Types.LONGVARCHAR;
      case 3 : return Types.LONGVARBINARY;
      case 4 : return Types.BIGINT;
      case 5 : {
        // 다음 레코드 패치를 먼저 하기 때문에 여기서 레코드는 포워딩 된다.
        if ( next() ) {
          // 포워딩 된 레코드임을 표시.
          pendingRow = true;
          // Reads the row next() just moved to, so a date column is classified by its first value
          // alone; a value Date.valueOf accepts in yyyy-mm-dd form gives DATE, and anything else
          // gives TIME.
          String str = getString( columnName );
          // 값을 Date.valueOf()로 변환해 보고
          // Exception이 나지 않는다면 DATE, 실패하면 TIME으로 판단한다.
          try {
            Date.valueOf( str );
            return Types.DATE;
          }
          catch ( Exception e ) {
            return Types.TIME;
          }
        }
        // 레코드가 없는 경우...
        return Types.TIMESTAMP;
      }
      case 6 : return Types.DOUBLE;
      default : return Types.VARCHAR;
    }
  }
}
