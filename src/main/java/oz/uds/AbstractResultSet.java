package oz.uds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the result sets that user data stores and data sets hand to the binding as a JDBC
 * ResultSet. A subclass gives next(), getString(String) and getMetaData(); here every other
 * getter is built on those: a column given by index is looked up by its name in the metadata,
 * and typed values are parsed from the column's text. The result set is read-only and
 * forward-only: updates and moving backwards throw, unless a subclass supports them.
 */
public abstract class AbstractResultSet implements ResultSet {

	/**
	 * Set by every read through value(), so wasNull() reports on the most recent getter call.
	 */
	private boolean lastWasNull = false;
	private boolean closed = false;
	private int fetchSize = 0;

	/**
	 * Moves to the following row and returns false when no rows remain.
	 */
	public abstract boolean next() throws SQLException;

	/**
	 * Text of a column in the current row. Every getter here builds on it, and a null return is
	 * taken as SQL NULL.
	 */
	public abstract String getString(String columnLabel) throws SQLException;

	/**
	 * Gives the column count and the index-to-name mapping that findColumn and every getter by
	 * index depend on.
	 */
	public abstract ResultSetMetaData getMetaData() throws SQLException;

	/** The text of a column, remembered for wasNull(). */
	private String value(String columnLabel) throws SQLException {
		// Every typed getter reads through here, so wasNull() matches the JDBC rule for the last
		// column read.
		String s = getString(columnLabel);
		lastWasNull = (s == null);
		return s;
	}

	/** Name of the column at a 1-based index. */
	protected String columnName(int columnIndex) throws SQLException {
		// Getters by index go through this name. If two columns share a name, both indexes read
		// whatever getString returns for that name.
		return getMetaData().getColumnName(columnIndex);
	}

	private static SQLException readOnly() {
		return new SQLFeatureNotSupportedException("the result set is read-only");
	}

	private static SQLException forwardOnly() {
		return new SQLFeatureNotSupportedException("the result set is forward-only");
	}

	private static SQLException unsupported(String what) {
		return new SQLFeatureNotSupportedException(what + " is not supported by this result set");
	}

	public boolean wasNull() throws SQLException {
		return lastWasNull;
	}

	/**
	 * Only sets the flag that isClosed() reports.
	 */
	public void close() throws SQLException {
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public int findColumn(String columnLabel) throws SQLException {
		ResultSetMetaData meta = getMetaData();
		// The match ignores case and the first matching column wins. Indexes are 1-based.
		for (int i = 1, n = meta.getColumnCount(); i <= n; i++) {
			if (meta.getColumnName(i).equalsIgnoreCase(columnLabel))
				return i;
		}
		// An unknown name throws instead of returning 0.
		throw new SQLException("There is no column named '" + columnLabel + "'");
	}

	// getters by name, from the column's text

	public boolean getBoolean(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		// Only "true" in any case, or "1", counts as true after trimming. "yes", "0", blank and
		// null all give false.
		return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
	}

	public byte getByte(String columnLabel) throws SQLException {
		// The narrowing cast wraps. "300" gives 44 (300 - 256), and getInt of "3000000000" gives
		// -1294967296.
		return (byte) getLong(columnLabel);
	}

	public short getShort(String columnLabel) throws SQLException {
		return (short) getLong(columnLabel);
	}

	public int getInt(String columnLabel) throws SQLException {
		return (int) getLong(columnLabel);
	}

	public long getLong(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		// Null and blank text both give 0, but wasNull() is true only for null, not for blank
		// text.
		if (s == null || s.trim().length() == 0)
			return 0L;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				// This fallback reads decimals and exponents: "12.9" gives 12 (the fraction is cut
				// toward zero) and "1E3" gives 1000. Values past the long range keep only their
				// low 64 bits.
				return new BigDecimal(s.trim()).longValue();
			} catch (NumberFormatException e2) {
				throw new SQLException("'" + s + "' is not a number");
			}
		}
	}

	public float getFloat(String columnLabel) throws SQLException {
		// The double is narrowed, so digits beyond float precision are lost.
		return (float) getDouble(columnLabel);
	}

	public double getDouble(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		if (s == null || s.trim().length() == 0)
			return 0D;
		try {
			// parseDouble also accepts forms such as "NaN", "Infinity" and a trailing "d" or "f".
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("'" + s + "' is not a number");
		}
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		// Blank text gives null here, unlike the numeric primitives, which give 0.
		if (s == null || s.trim().length() == 0)
			return null;
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new SQLException("'" + s + "' is not a number");
		}
	}

	/** @deprecated as in ResultSet */
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		BigDecimal d = getBigDecimal(columnLabel);
		// Rounds half up, so "2.345" at scale 2 gives 2.35.
		return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		// These are the UTF-8 bytes of the text, not binary decoded from it.
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	public Date getDate(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		try {
			// Text longer than 10 characters is read as a timestamp of the form yyyy-mm-dd
			// hh:mm:ss. Its time of day stays in the Date's milliseconds and is not cut to
			// midnight.
			return s.length() > 10 ? new Date(Timestamp.valueOf(s).getTime()) : Date.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("'" + s + "' is not a date (yyyy-mm-dd)");
		}
	}

	public Time getTime(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		try {
			// Text longer than 8 characters is read as a timestamp, and its date stays in the
			// Time's milliseconds.
			return s.length() > 8 ? new Time(Timestamp.valueOf(s).getTime()) : Time.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("'" + s + "' is not a time (hh:mm:ss)");
		}
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		try {
			// Only text of exactly 10 characters is taken as a bare date, at local midnight. Any
			// other length must carry a time part.
			return s.length() == 10 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("'" + s + "' is not a timestamp (yyyy-mm-dd hh:mm:ss)");
		}
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		// The Calendar is ignored, and the text is read in the JVM's default time zone.
		return getDate(columnLabel);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(columnLabel);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(columnLabel);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		// Characters outside ASCII become '?' in the stream.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	/** @deprecated as in ResultSet */
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		// Two bytes per character, big-endian, with no byte order mark.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		byte[] b = getBytes(columnLabel);
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		return s == null ? null : new StringReader(s);
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(columnLabel);
	}

	public String getNString(String columnLabel) throws SQLException {
		return value(columnLabel);
	}

	public Object getObject(String columnLabel) throws SQLException {
		// Always the column's text, never a value typed from the metadata.
		return value(columnLabel);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		// The type map is ignored.
		return getObject(columnLabel);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		Object v;
		// Numeric types go through the primitive getters, so blank text gives 0 and not null.
		// Other types throw.
		if (type == String.class || type == Object.class)
			v = value(columnLabel);
		else if (type == Integer.class)
			v = Integer.valueOf(getInt(columnLabel));
		else if (type == Long.class)
			v = Long.valueOf(getLong(columnLabel));
		else if (type == Short.class)
			v = Short.valueOf(getShort(columnLabel));
		else if (type == Byte.class)
			v = Byte.valueOf(getByte(columnLabel));
		else if (type == Double.class)
			v = Double.valueOf(getDouble(columnLabel));
		else if (type == Float.class)
			v = Float.valueOf(getFloat(columnLabel));
		else if (type == Boolean.class)
			v = Boolean.valueOf(getBoolean(columnLabel));
		else if (type == BigDecimal.class)
			v = getBigDecimal(columnLabel);
		else if (type == Date.class)
			v = getDate(columnLabel);
		else if (type == Time.class)
			v = getTime(columnLabel);
		else if (type == Timestamp.class)
			v = getTimestamp(columnLabel);
		else if (type == byte[].class)
			v = getBytes(columnLabel);
		else
			throw unsupported("conversion to " + type.getName());
		// wasNull() reflects the getter just called, so null text gives null even for primitive
		// types.
		return wasNull() ? null : type.cast(v);
	}

	public URL getURL(String columnLabel) throws SQLException {
		String s = value(columnLabel);
		try {
			// Null text gives null. Only the URL's form is checked.
			return s == null ? null : new URL(s);
		} catch (MalformedURLException e) {
			throw new SQLException("'" + s + "' is not a URL");
		}
	}

	public Ref getRef(String columnLabel) throws SQLException {
		// These types always throw, whether the column is given by name or by index.
		throw unsupported("Ref");
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		throw unsupported("Blob");
	}

	public Clob getClob(String columnLabel) throws SQLException {
		throw unsupported("Clob");
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw unsupported("NClob");
	}

	public Array getArray(String columnLabel) throws SQLException {
		throw unsupported("Array");
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw unsupported("RowId");
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw unsupported("SQLXML");
	}

	// getters by index, through the column's name

	public String getString(int columnIndex) throws SQLException {
		// Reads through value(), so wasNull() is set as with the other getters.
		return value(columnName(columnIndex));
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return getBoolean(columnName(columnIndex));
	}

	public byte getByte(int columnIndex) throws SQLException {
		return getByte(columnName(columnIndex));
	}

	public short getShort(int columnIndex) throws SQLException {
		return getShort(columnName(columnIndex));
	}

	public int getInt(int columnIndex) throws SQLException {
		return getInt(columnName(columnIndex));
	}

	public long getLong(int columnIndex) throws SQLException {
		return getLong(columnName(columnIndex));
	}

	public float getFloat(int columnIndex) throws SQLException {
		return getFloat(columnName(columnIndex));
	}

	public double getDouble(int columnIndex) throws SQLException {
		return getDouble(columnName(columnIndex));
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return getBigDecimal(columnName(columnIndex));
	}

	/** @deprecated as in ResultSet */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return getBigDecimal(columnName(columnIndex), scale);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return getBytes(columnName(columnIndex));
	}

	public Date getDate(int columnIndex) throws SQLException {
		return getDate(columnName(columnIndex));
	}

	public Time getTime(int columnIndex) throws SQLException {
		return getTime(columnName(columnIndex));
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return getTimestamp(columnName(columnIndex));
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return getDate(columnName(columnIndex), cal);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return getTime(columnName(columnIndex), cal);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return getTimestamp(columnName(columnIndex), cal);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return getAsciiStream(columnName(columnIndex));
	}

	/** @deprecated as in ResultSet */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return getUnicodeStream(columnName(columnIndex));
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return getBinaryStream(columnName(columnIndex));
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnName(columnIndex));
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getNCharacterStream(columnName(columnIndex));
	}

	public String getNString(int columnIndex) throws SQLException {
		return getNString(columnName(columnIndex));
	}

	public Object getObject(int columnIndex) throws SQLException {
		return getObject(columnName(columnIndex));
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return getObject(columnName(columnIndex), map);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return getObject(columnName(columnIndex), type);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return getURL(columnName(columnIndex));
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return getRef(columnName(columnIndex));
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return getBlob(columnName(columnIndex));
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return getClob(columnName(columnIndex));
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return getNClob(columnName(columnIndex));
	}

	public Array getArray(int columnIndex) throws SQLException {
		return getArray(columnName(columnIndex));
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return getRowId(columnName(columnIndex));
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return getSQLXML(columnName(columnIndex));
	}

	// cursor

	public boolean isBeforeFirst() throws SQLException {
		// Forward-only means even position queries throw, not just moves. The same holds for
		// getRow().
		throw forwardOnly();
	}

	public boolean isAfterLast() throws SQLException {
		throw forwardOnly();
	}

	public boolean isFirst() throws SQLException {
		throw forwardOnly();
	}

	public boolean isLast() throws SQLException {
		throw forwardOnly();
	}

	public void beforeFirst() throws SQLException {
		throw forwardOnly();
	}

	public void afterLast() throws SQLException {
		throw forwardOnly();
	}

	public boolean first() throws SQLException {
		throw forwardOnly();
	}

	public boolean last() throws SQLException {
		throw forwardOnly();
	}

	public int getRow() throws SQLException {
		throw forwardOnly();
	}

	public boolean absolute(int row) throws SQLException {
		throw forwardOnly();
	}

	public boolean relative(int rows) throws SQLException {
		throw forwardOnly();
	}

	public boolean previous() throws SQLException {
		throw forwardOnly();
	}

	public void setFetchDirection(int direction) throws SQLException {
		// FETCH_FORWARD is accepted without effect, and any other direction throws.
		if (direction != FETCH_FORWARD)
			throw forwardOnly();
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	/** Only kept: the rows are all at hand. */
	public void setFetchSize(int rows) throws SQLException {
		// The size is only stored for getFetchSize() and changes no reading.
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	/** No statement made these rows. */
	public Statement getStatement() throws SQLException {
		return null;
	}

	public SQLWarning getWarnings() throws SQLException {
		// No warnings are ever collected.
		return null;
	}

	/** There are never warnings to clear. */
	public void clearWarnings() throws SQLException {
		lastWasNull = false;
	}

	public String getCursorName() throws SQLException {
		throw unsupported("named cursor");
	}

	// updates

	public boolean rowUpdated() throws SQLException {
		// Rows are never changed here, so these three always return false.
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public void insertRow() throws SQLException {
		// All updates throw unless a subclass overrides them.
		throw readOnly();
	}

	public void updateRow() throws SQLException {
		throw readOnly();
	}

	public void deleteRow() throws SQLException {
		throw readOnly();
	}

	public void refreshRow() throws SQLException {
		throw readOnly();
	}

	public void cancelRowUpdates() throws SQLException {
		throw readOnly();
	}

	public void moveToInsertRow() throws SQLException {
		throw readOnly();
	}

	public void moveToCurrentRow() throws SQLException {
		throw readOnly();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to a type this object already is. It wraps no other object.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException(getClass().getName() + " is not a " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw readOnly();
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw readOnly();
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw readOnly();
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw readOnly();
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw readOnly();
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw readOnly();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw readOnly();
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw readOnly();
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw readOnly();
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw readOnly();
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw readOnly();
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw readOnly();
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw readOnly();
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw readOnly();
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw readOnly();
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw readOnly();
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw readOnly();
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw readOnly();
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw readOnly();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw readOnly();
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw readOnly();
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw readOnly();
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw readOnly();
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw readOnly();
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw readOnly();
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw readOnly();
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw readOnly();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw readOnly();
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw readOnly();
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw readOnly();
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw readOnly();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw readOnly();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw readOnly();
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		throw readOnly();
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw readOnly();
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw readOnly();
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw readOnly();
	}
}
