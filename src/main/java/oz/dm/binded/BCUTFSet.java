/*
 * Writes one column value per fillData call into the inherited dataBuffer, choosing the byte
 * layout from the JDBC type code, and returns the value as a string when there is one. LOB and
 * binary columns go through the inherited writeInputStream and writeReader helpers and always
 * return null. Character and unrecognised types write a boolean null flag followed by the string,
 * while numeric and date/time types write only the string, with an empty string standing for SQL
 * NULL. BCSetList.createDataSet matches PROTOCOL_NAME to build this class when reading.
 */
package oz.dm.binded;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public final class BCUTFSet extends BCAbstractDataSet {
  /**
   * BCSetList.createDataSet compares the stream's protocol name against this value, so changing it
   * stops existing streams from being read back as this class.
   */
  public static final String PROTOCOL_NAME = "UTFSet";

  public BCUTFSet(BCSetList setList) {
    super(setList);
  }

  @Override
  public String fillData(ResultSet rs, String colName, int type) throws SQLException, IOException {
    String data;

    switch(type) {
      case Types.BLOB:
        Blob blob = rs.getBlob(colName);
        if (blob == null) {
          // A SQL NULL BLOB is still written, as a zero-length stream, rather than being skipped.
          writeInputStream(0, new ByteArrayInputStream(new byte[0]));
          return null;
        }
        writeInputStream((int)blob.length(), blob.getBinaryStream());

        return null;

      case Types.CLOB:
        Clob clob = rs.getClob(colName);
        if (clob == null) {
          // A SQL NULL CLOB is likewise written as an empty reader of length 0.
          writeReader(0, new StringReader(""));
          return null;
        }
        writeReader(clob.length(), clob.getCharacterStream());

        return null;

      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        writeInputStream(rs.getBinaryStream(colName));

        return null;

      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        data = rs.getString(colName);

        // Both checks are used because a driver can report NULL through wasNull as well as through
        // a null return.
        if ( (data != null) && !rs.wasNull() ) {
          dataBuffer.writeBoolean(false); // not null
          dataBuffer.writeUTF2(data);
          return data;
        } else {
          dataBuffer.writeBoolean(true);  // null
          return null;
        }

      // Numeric types fall through to the date/time branch; these carry no null flag, so a NULL
      // reads back the same as an empty string.
      case Types.BIT:
      case Types.BIGINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.TINYINT:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:

      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        data = rs.getString(colName);
        if ( (data != null) && !rs.wasNull() ) {
          dataBuffer.writeUTF2(data);
          return data;
        } else {
          dataBuffer.writeUTF2("");
          return null;
        }

      /* 기본 타입은 VARCHAR으로 처리한다. */
      default:
        // Same flag-then-string layout as the character types.
        data = rs.getString(colName);

        if ((data != null) && !rs.wasNull()) {
          dataBuffer.writeBoolean(false); // not null
          dataBuffer.writeUTF2(data);
          return data;
        } else {
          dataBuffer.writeBoolean(true);  // null
          return null;
        }
    }
  }

  @Override
  public final void _write(PrintStream ps) {
  }

  public final String getProtocolName() {
    return PROTOCOL_NAME;
  }

  /**
   * Returns its input as-is; no re-encoding happens for this protocol.
   */
  @Override
  public final String encode(String data) {
    return data;
  }
}
