/*
 * Turns each row of a wrapped result set into one output row per source field, so a source with N
 * fields yields N rows for each source row. Each output row carries the source row number, the
 * field name and that field's string value. next() advances the source only when its counter
 * reaches a multiple of the field count, and the getters derive row and field position from that
 * counter. The source fields must be set before iterating, either explicitly or from the source
 * metadata.
 */
package oz.dm.meta;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oz.uds.ResultSetMetaSkeleton;
import oz.uds.ResultSetSkeleton;

/**
 * Pivots a source result set into ROWIDX / COLUMN / VALUE rows,
 * one row for every field of every source row.
 */
public final class PivotingResultSet extends ResultSetSkeleton {

  private static final String[] columnNames = { "ROWIDX", "COLUMN", "VALUE" };
  private static final String[] columnTypes = { "INT", "VARCHAR", "VARCHAR" }; 

  private ResultSet sourceSet;
  private String[] sourceFields;

  // starting index of row
  private int startIndex;
  // current row count
  private int rowCounter;
  // column kind of lastly read field
  private int lastColumnKind;
  // count of origin field
  private int fieldCount;

  private String name = "PivotingResultSet";

  public PivotingResultSet() {}

  public PivotingResultSet(ResultSet rs, String[] fields) { 
    setSourceSet(rs);
    setSourceFields(fields);
  }

  public PivotingResultSet(ResultSet rs) throws SQLException {
    setSourceSet(rs);
    setSourceFields();
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStartIndex(int idx) {
    this.startIndex = idx;
  }

  public void setSourceSet(ResultSet rs) {
    this.sourceSet = rs;
  }

  public void setSourceFields(String[] fields) {
    this.sourceFields = fields;
    this.fieldCount = fields.length;
  }

  /**
   * Prefers each column's label and falls back to getColumnName when the label is null or the
   * driver lacks getColumnLabel (AbstractMethodError).
   */
  public void setSourceFields() throws SQLException {
    ResultSetMetaData meta = sourceSet.getMetaData();
    if(meta == null) {
      throw new SQLException("Fail to make Field info (ResultSetMetaData)");
    }
    fieldCount = meta.getColumnCount();
    sourceFields = new String[fieldCount];
    for(int i=0; i < fieldCount; i++) {
      try {
        sourceFields[i] = meta.getColumnLabel(i+1);
      } catch(AbstractMethodError abm) {
      } finally {
        if(sourceFields[i] == null) {
          sourceFields[i] = meta.getColumnName(i+1);
        }
      }
    }
  }

  public ResultSet getResultSet() {
     return sourceSet;
  }

  @Override
  public boolean next() throws SQLException {
    // This check prevents a division or modulo by zero here and in the two index helpers.
    if(fieldCount <= 0) {
      throw new SQLException("Origin Result Set has no field");
    }
    // With 3 fields, counter 0 pulls source row 1, which then yields counters 1 to 3; at counter 3
    // the next call pulls source row 2.
    if( rowCounter % fieldCount == 0 ) {  // need next row
      if(sourceSet.next() == false) return false;
    }
    rowCounter++;
    return true;
  }

  @Override
  public boolean first() throws SQLException {
    rowCounter = 0;
    throw new SQLException("[OZ Internal Error] not support method");
  }

  @Override
  public String getString(String column) throws SQLException {
    // Remembered so that wasNull only asks the source after a VALUE read.
    lastColumnKind = columnIndexOf(column);
    switch(lastColumnKind) {
      case 0:   // ROWIDX
        return Integer.toString(currentRowIndex());
      case 1:   // COLUMN
        return sourceFields[currentColumnIndex()];
      case 2:   // VALUE
        return sourceSet.getString(sourceFields[currentColumnIndex()]);
      default:
        throw new SQLException("There is no column has name '" + column + "'");
    }
  }

  @Override
  public boolean wasNull() throws SQLException {
    switch(lastColumnKind) {
      case 0:   // ROWIDX
      case 1:   // COLUMN
        return false;
      case 2:   // VALUE
        return sourceSet.wasNull();
      default:
        return false;
    }
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    return new ResultSetMetaSkeleton(columnNames, columnTypes);
  }

  @Override
  public void close() {
  }

  private int columnIndexOf(String column) {
    if(columnNames[0].equalsIgnoreCase(column)) return 0;
    if(columnNames[1].equalsIgnoreCase(column)) return 1;
    if(columnNames[2].equalsIgnoreCase(column)) return 2;
    return -1;
  }

  /**
   * With fieldCount 3, startIndex 1 and rowCounter 5, the row is (4/3)+1 = 2 and the column index
   * is 4%3 = 1.
   */
  private int currentRowIndex() {
    return ((rowCounter - 1) / fieldCount) + startIndex;
  }

  private int currentColumnIndex() {
    return (rowCounter - 1) % fieldCount;
  }
}
