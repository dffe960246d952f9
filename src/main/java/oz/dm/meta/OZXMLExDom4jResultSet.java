/*
 * Presents a sequence of dom4j elements as a JDBC-style result set. Each next() pulls the
 * following element from the supplied iterator, and each column is read by applying that column's
 * XPath to the current element. Name-based getters scan columnNames for an exact match and
 * delegate to the 1-based getString(int), which is the only place an XPath is evaluated. Typed
 * getters parse that string after checking wasNull(), so the nullFlag left by the last getString
 * call is the state they share. next() must succeed before any column is read.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.uds.ResultSetMetaSkeleton;
import oz.uds.ResultSetSkeleton;

/**
 * <pre>
 * 
 * Provides result-set behavior over a group of XML elements.
 * getString(), getBoolean() methods evaluate XPath using the DOM4J XPath evaluator.
 * 
 * </pre>
 */
public class OZXMLExDom4jResultSet extends ResultSetSkeleton {
	protected final OZLog cat = OZLogManager
			.getLogger("oz40.dm.OZXMLExDom4jResultSet");

	/**
	 * getString(int) uses xpaths[i-1] for column i, so this array, columnTypes and xpaths must
	 * line up by position.
	 */
	private String[] columnNames;
	private String[] columnTypes;
	/**
	 * Elements are consumed forward only; nothing here rewinds this iterator.
	 */
	private java.util.Iterator rowIterator;
	private Element currentElement;
	/**
	 * Updated by every getString call and by name lookups that match no column; it starts true, so
	 * wasNull() reports null before any column has been read.
	 */
	private boolean nullFlag = true;
	private XPath[] xpaths;

	public OZXMLExDom4jResultSet(String[] columnNames, String[] columnTypes,
			java.util.Iterator objects, XPath[] xpaths) {
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.rowIterator = objects;
		this.xpaths = xpaths;
	}

	public Element getCurrentElement() {
		return currentElement;
	}

	@Override
	public boolean next() {
		if (rowIterator.hasNext() == false)
			return false;
		// The cast requires the iterator to yield dom4j Element objects only.
		currentElement = (Element) rowIterator.next();
		return true;
	}

	@Override
	public boolean first() {
		return true;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean wasNull() {
		return nullFlag;
	}

	@Override
	public String getString(int i) throws SQLException {
		try {
			Node n = null;
			// Column numbers are 1-based as in JDBC, so column 1 uses xpaths[0]; an out-of-range
			// number throws inside this try and ends up as a null result below.
			n = this.xpaths[i - 1].selectSingleNode(currentElement);
			if (n == null) {
				nullFlag = true;
				return null;
			} else
				nullFlag = false;
			// For an element, getStringValue is the concatenated text of all its descendants, so
			// nested markup is flattened into one string.
			return n.getStringValue();
		} catch (Exception e) {
			String errmsg = "Invalid XPath XML value document; "
					+ e.getMessage();
			cat.debug(errmsg);
			nullFlag = true;
			return null;
		}
	}

	@Override
	public String getString(String name) throws SQLException {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equals(name))
				return getString(i + 1);
		}
		// An unknown column name is treated as a null value, not as an error.
		nullFlag = true;
		return null;
	}

	@Override
	public boolean getBoolean(String name) throws SQLException {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equals(name))
				return getBoolean(i + 1);
		}
		nullFlag = true;
		return false;
	}

	@Override
	public boolean getBoolean(int i) throws SQLException {
		String v = getString(i);
		// Only "true" in any case or "1" give true; null, "yes" or " true" with a leading space
		// all give false.
		if ("true".equalsIgnoreCase(v) || "1".equalsIgnoreCase(v))
			return true;
		return false;
	}

	@Override
	public ResultSetMetaData getMetaData() {
		// A new metadata object is built on each call from the same name and type arrays.
		return new ResultSetMetaSkeleton(columnNames, columnTypes);
	}

	@Override
	public InputStream getBinaryStream(String colName) throws SQLException {
		String value = null;
		int index = -1;
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equals(colName)) {
				value = getString(i + 1);
				index = i;
				break;
			}
		}
		if (value == null)
			return null;
		// Newlines are removed so Base64 text wrapped over several lines decodes as one block; a
		// missing column or null value returns null before decoding.
		byte[] raw = Base64.decode(stripNewlines(value));
		return new DataInputStream(new ByteArrayInputStream(raw));
	}

	private String stripNewlines(String orig) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < orig.length(); i++) {
			if (orig.charAt(i) != '\n')
				res.append(orig.charAt(i));
		}
		return res.toString();
	}

	@Override
	public java.sql.Date getDate(String columnName) throws SQLException {
		String v = getString(columnName);
		// Null, empty and all-blank values map to null; otherwise the trimmed text must be in the
		// yyyy-mm-dd form, e.g. "2000-01-31", or the parse error is rethrown as SQLException.
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return java.sql.Date.valueOf(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return null;
	}

	@Override
	public java.sql.Time getTime(String columnName) throws SQLException {
		String v = getString(columnName);
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return java.sql.Time.valueOf(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return null;
	}

	@Override
	public java.sql.Timestamp getTimestamp(String columnName)
			throws SQLException {
		String v = getString(columnName);
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return java.sql.Timestamp.valueOf(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return null;
	}

	@Override
	public short getShort(String columnName) throws SQLException {
		String v = getString(columnName);
		// Blank or null values yield 0, so wasNull() is needed to tell a stored 0 from a missing
		// one; " 12 " trims to 12, while "1.5" fails and becomes a SQLException.
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return Short.parseShort(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return 0;
	}

	@Override
	public int getInt(String columnName) throws SQLException {
		String v = getString(columnName);
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return Integer.parseInt(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return 0;
	}

	@Override
	public long getLong(String columnName) throws SQLException {
		String v = getString(columnName);
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return Long.parseLong(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return 0;
	}

	@Override
	public float getFloat(String columnName) throws SQLException {
		String v = getString(columnName);
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return Float.valueOf(v.trim()).floatValue();
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return 0;
	}

	@Override
	public double getDouble(String columnName) throws SQLException {
		String v = getString(columnName);
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return Double.valueOf(v.trim()).doubleValue();
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return 0;
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String columnName)
			throws SQLException {
		String v = getString(columnName);
		if (wasNull() == false && v != null && !"".equals(v.trim())) {
			try {
				return new java.math.BigDecimal(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return null;
	}

}
