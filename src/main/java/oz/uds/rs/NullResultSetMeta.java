/*
 * Metadata for a result with no columns. The count is zero, yet any index still returns an empty
 * name and the VARCHAR type.
 */
package oz.uds.rs;

import java.sql.SQLException;
import java.sql.Types;

/**
 * 빈 ResultSet의 meta 정보
 * <P>
 *
 * field가 하나도 없다.
 */
public class NullResultSetMeta extends DefaultResultSetMeta {
    public NullResultSetMeta() {
    }

    public int getColumnCount() throws SQLException {
      return 0;
    }

    public String getColumnName(int index) throws SQLException {
      return "";
    }

    public String getColumnLabel(int index) throws SQLException {
        return getColumnName(index);
    }

    public int getColumnType(int index) throws SQLException {
      return Types.VARCHAR;
    }
}
