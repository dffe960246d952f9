/*
 * Encodes column values as compact typed binary in the shared record buffer. Both fillData methods
 * branch on the java.sql.Types code: one reads the value from a ResultSet column, the other parses
 * a calculated string. For a given type both write the same layout. Each returns the value as
 * text, or null for null values and for binary and CLOB columns. Character values pass through the
 * list's convert() before they are written and returned.
 */
package oz.dm.binded;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * fillData에서 각 컬럼 값을 텍스트로 변환하지 않고
 * 타입별 바이너리 형태로 dataBuffer에 바로 기록하는 Binded DataSet.
 */

public final class BCByteArraySet extends BCAbstractDataSet {
  public final static String PROTOCOL_NAME = "ByteArraySet";
  /**
   * Logger for calculated values that cannot be parsed as their declared type.
   */
  protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.binded.BCByteArraySet");

  public BCByteArraySet(BCSetList list) {
    super(list);
  }

  @Override
  public String encode(String source) {
    return list.convert(source);
  }


  @Override
  public String fillData(String stringValue, String fieldName, int fieldType) throws SQLException, IOException {
    // Turns the calculated string into the binary form of fieldType. Parse failures for the
    // small-integer, INTEGER, double and date-like types are logged and replaced by 0 or the null
    // sentinel. BIGINT and REAL parse errors are not caught and propagate as
    // NumberFormatException.
    String ret = null;
    switch (fieldType) {
      // BIT has no null marker: anything other than exactly "true", null included, is written as
      // false.
      case Types.BIT:
      {
        boolean b = false;
        if("true".equals(stringValue)){
          b =true;
        }
        dataBuffer.writeBoolean(b);
        ret = String.valueOf(b);
      }
      break;
      // Small integer types use Integer.MIN_VALUE as the null sentinel instead of a flag byte.
      // Unparsable text is logged and written as 0; for example "abc" writes 0 and returns "0".
      case Types.TINYINT:
      case Types.SMALLINT:
      {
        int i = 0;
        if (stringValue == null) {
          dataBuffer.writeInt(Integer.MIN_VALUE);
          ret = null;
        } else {
          try{
            i = Integer.parseInt(stringValue);
          }catch(Exception _ex){
            cat.error("calculated value type & field type may mismatch: " + fieldName);
          }
          ret = String.valueOf(i);
          dataBuffer.writeInt(i);
        }
      }
      break;
      // This and the numeric types below write a boolean null flag, true meaning null, and follow
      // it with the value only when the value is present.
      case Types.INTEGER:
      {
        int i = 0;
        if (stringValue == null) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          try{
            i = Integer.parseInt(stringValue);
          }catch(Exception _ex){
            cat.error("calculated value type & field type may mismatch: " + fieldName);
          }
          dataBuffer.writeBoolean(false);
          dataBuffer.writeInt(i);
          ret = String.valueOf(i);
        }
      }
      break;
      case Types.BIGINT:
      {
        if (stringValue == null) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          long l = Long.parseLong(stringValue);
          dataBuffer.writeBoolean(false);
          dataBuffer.writeLong(l);
          ret = String.valueOf(l);
        }
      }
      break;
      case Types.REAL:
      {
        if (stringValue == null) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          float f = Float.parseFloat(stringValue);
          dataBuffer.writeBoolean(false);
          dataBuffer.writeFloat(f);
          ret = String.valueOf(f);
        }
      }
      break;
      case Types.FLOAT:
      case Types.DOUBLE:
      {
        double d = 0;
        if (stringValue == null) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          try{
            d = Double.valueOf(stringValue).doubleValue();
          }catch(Exception e){
            cat.error("calculated value type & field type may mismatch: " + fieldName);
          }
          dataBuffer.writeBoolean(false);
          dataBuffer.writeDouble(d);
          ret = String.valueOf(d);
        }
      }
      break;
      case Types.DECIMAL:
      // DECIMAL and NUMERIC keep their exact text. Null is written as an empty string with no
      // flag, so it reads back as "" while the method returns null.
      case Types.NUMERIC:
      {
        if (stringValue == null) {
          dataBuffer.writeUTF2("");
          ret = null;
        } else {
          dataBuffer.writeUTF2(stringValue);
          ret = stringValue;
        }
      }
      break;
      // CHAR and VARCHAR fall through their empty blocks into LONGVARCHAR, so all three share one
      // encoding.
      case Types.CHAR: {
      }

      case Types.VARCHAR: {
      }
      case Types.LONGVARCHAR:
      {
        String s = stringValue;

        if (s == null) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          // The converted string, not the raw one, is both written and returned.
          ret = list.convert(s);
          dataBuffer.writeBoolean(false);
          dataBuffer.writeUTF2(ret);
        }
      }
      break;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
      {
        // The string's UTF-8 bytes are written with a length prefix, and null becomes zero bytes;
        // the return value stays null for binary types.
        writeInputStream(new ByteArrayInputStream(stringValue == null ? new byte[0] : stringValue.getBytes("UTF8")));
      }
      break;
      case Types.CLOB:
      {
        // Null becomes an empty string, which writeReader marks with the null flag, so null and
        // empty CLOB text look the same in the buffer.
        String cs = stringValue == null ? "" : stringValue;
        writeReader(cs.length(), new CharArrayReader(cs.toCharArray()));
      }
      break;
      // Date-like types are stored as epoch milliseconds. Long.MIN_VALUE stands for null and also
      // for text that java.util.Date.parse rejects; in the rejected case the failure is logged and
      // null is returned.
      case Types.DATE:
      {
        Date d = null;
        if (stringValue == null) {
          dataBuffer.writeLong(Long.MIN_VALUE);
          ret = null;
        } else {
          try {
            // The parsed milliseconds are wrapped in java.sql.Date, whose toString gives the
            // returned yyyy-mm-dd text.
            d = new Date(java.util.Date.parse(stringValue));
          } catch (Exception e) {
            cat.error("calculated value type & field type may mismatch: " + fieldName);
          }

          if (d == null) {
            dataBuffer.writeLong(Long.MIN_VALUE);
          } else {
            dataBuffer.writeLong(d.getTime());
            ret = d.toString();
          }
        }
      }
      break;
      case Types.TIME:
      {
        Time t2 = null;
        if (stringValue == null) {
          dataBuffer.writeLong(Long.MIN_VALUE);
          ret = null;
        } else {
          try {
            t2 = new Time(java.util.Date.parse(stringValue));
          } catch (Exception e) {
            cat.error("calculated value type & field type may mismatch: " + fieldName);
          }

          if (t2 == null) {
            dataBuffer.writeLong(Long.MIN_VALUE);
          } else {
            dataBuffer.writeLong(t2.getTime());
            ret = t2.toString();
          }
        }
      }
      break;
      case Types.TIMESTAMP:
      {
        Timestamp t = null;
        if (stringValue == null) {
          dataBuffer.writeLong(Long.MIN_VALUE);
          ret = null;
        } else {
          try {
            t = new Timestamp(java.util.Date.parse(stringValue));
          } catch (Exception e) {
            cat.error("calculated value type & field type may mismatch: " + fieldName);
          }

          if (t == null) {
            dataBuffer.writeLong(Long.MIN_VALUE);
          } else {
            dataBuffer.writeLong(t.getTime());
            ret = t.toString();
          }
        }
      }
      break;
      // OTHER falls through to default, which stores the value as converted text with a null flag,
      // like LONGVARCHAR.
      case Types.OTHER: {
      }
      default:
      { /*
         위에서 처리되지 않은 타입은 문자열로 가져온다.
         */
        String s2 = stringValue;

        if (s2 == null) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          ret = list.convert(s2);
          dataBuffer.writeBoolean(false);
          dataBuffer.writeUTF2(ret);
        }
      }
    }
    return ret;
  }


  @Override
  public String fillData(ResultSet resultSet, String columnName, int fieldType) throws SQLException, IOException {
    String ret = null;
    switch (fieldType) {
      case Types.BIT:
      {
        // getBoolean yields false for SQL NULL and no flag is written, so NULL and false store the
        // same byte.
        boolean b = resultSet.getBoolean(columnName);
        dataBuffer.writeBoolean(b);
        ret = String.valueOf(b);
      }
      break;
      case Types.TINYINT:
      case Types.SMALLINT:
      {
        int i;
        i = resultSet.getInt(columnName);
        // Example: a NULL column makes getInt return 0 with wasNull true, so Integer.MIN_VALUE is
        // written rather than 0.
        if (resultSet.wasNull()) {
          dataBuffer.writeInt(Integer.MIN_VALUE);
          ret = null;
        } else {
          ret = String.valueOf(i);
          dataBuffer.writeInt(i);
        }
      }
      break;
      case Types.INTEGER:
      {
        int i = resultSet.getInt(columnName);
        if (resultSet.wasNull()) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          dataBuffer.writeBoolean(false);
          dataBuffer.writeInt(i);
          ret = String.valueOf(i);
        }
      }
      break;
      case Types.BIGINT:
      {
        long l;
        l = resultSet.getLong(columnName);

        if (resultSet.wasNull()) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          dataBuffer.writeBoolean(false);
          dataBuffer.writeLong(l);
          ret = String.valueOf(l);
        }
      }
      break;
      case Types.REAL:
      {
        float f = resultSet.getFloat(columnName);

        if (resultSet.wasNull()) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          dataBuffer.writeBoolean(false);
          dataBuffer.writeFloat(f);
          ret = String.valueOf(f);
        }
      }
      break;
      case Types.FLOAT:
      case Types.DOUBLE:
      {
        double d;
        d = resultSet.getDouble(columnName);
        if (resultSet.wasNull()) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          dataBuffer.writeBoolean(false);
          dataBuffer.writeDouble(d);
          ret = String.valueOf(d);
        }
      }
      break;
      case Types.DECIMAL:
      case Types.NUMERIC:
      {
        // Read as a string so the exact decimal digits are kept rather than passing through a
        // double.
        String s = resultSet.getString(columnName);
        if (s == null || resultSet.wasNull()) {
          dataBuffer.writeUTF2("");
          ret = null;
        } else {
          dataBuffer.writeUTF2(s);
          ret = s;
        }
      }
      break;
      case Types.CHAR: {
      }

      case Types.VARCHAR: {
      }
      case Types.LONGVARCHAR:
      {
        String s = resultSet.getString(columnName);

        if (s == null || resultSet.wasNull()) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          ret = list.convert(s);
          dataBuffer.writeBoolean(false);
          dataBuffer.writeUTF2(ret);
        }
      }
      break;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      {
        // getBinaryStream returns null for SQL NULL, and writeInputStream turns that into a zero
        // length.
        writeInputStream(resultSet.getBinaryStream(columnName));
      }
      break;
      case Types.BLOB:
      {
        Blob blob = resultSet.getBlob(columnName);
        if (blob == null) {
          writeInputStream(0, new ByteArrayInputStream(new byte[0]));
        } else {
          // The BLOB's length, cast to int, becomes the prefix, so the stream is copied without
          // first buffering the whole value; a NULL BLOB writes length 0.
          writeInputStream( (int) blob.length(), blob.getBinaryStream());
        }
      }
      break;
      case Types.CLOB:
      {
        Clob clob = resultSet.getClob(columnName);
        if (clob == null) {
          writeReader(0, new CharArrayReader(new char[0]));
        } else {
          // The Clob's own length decides whether the empty-or-null flag is set; writeReader reads
          // its character stream fully and closes it.
          writeReader(clob.length(), clob.getCharacterStream());
        }
      }
      break;
      case Types.DATE:
      {
        Date d = resultSet.getDate(columnName);

        // null 반환과 wasNull()을 모두 검사한다.
        if (d == null || resultSet.wasNull()) {
          dataBuffer.writeLong(Long.MIN_VALUE);
          ret = null;
        } else {
          dataBuffer.writeLong(d.getTime());
          ret = d.toString();
        }
      }
      break;
      case Types.TIME:
      {
        Time t2 = resultSet.getTime(columnName);
        if (t2 == null || resultSet.wasNull()) {
          dataBuffer.writeLong(Long.MIN_VALUE);
          ret = null;
        } else {
          dataBuffer.writeLong(t2.getTime());
          ret = t2.toString();
        }
      }
      break;
      case Types.TIMESTAMP:
      {
        Timestamp t = resultSet.getTimestamp(columnName);
        if (t == null || resultSet.wasNull()) {
          dataBuffer.writeLong(Long.MIN_VALUE);
          ret = null;
        } else {
          dataBuffer.writeLong(t.getTime());
          ret = t.toString();
        }
      }
      break;
      case Types.OTHER: {
      }
      default:
      { /*
         위에서 처리되지 않은 타입은 문자열로 가져온다.
         */
        String s2 = resultSet.getString(columnName);

        if (s2 == null || resultSet.wasNull()) {
          dataBuffer.writeBoolean(true);
          ret = null;
        } else {
          ret = list.convert(s2);
          dataBuffer.writeBoolean(false);
          dataBuffer.writeUTF2(ret);
        }
      }
    }
    return ret;
  }


  /**
   * 프로토콜 정보를 주어진 스트림에 출력한다.
   */
  @Override
  public final void _write(PrintStream out) {
    // Prints one summary line: the data set name from the list, the row count and the current
    // buffer size.
    out.print("  <ByteArraySet>");
    out.print(" [Name:" + list.getDataSetName() + "]");
    out.print(" [RowCount:" + rowCount + "]");
    out.println(" [ArraySize:" + byteBuffer.size() + "]");
  }

  public final String getProtocolName() {
    return PROTOCOL_NAME;
  }

}
