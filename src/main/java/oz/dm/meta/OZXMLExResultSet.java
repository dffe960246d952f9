/*
 * Presents the nodes of a W3C DOM NodeList as a JDBC-style result set, evaluating each column's
 * XPath expression string against the current node with the supplied javax.xml.xpath evaluator.
 * next() walks the list by index, first() resets that index so rows can be read again, and
 * getString(int) is the only place columns are evaluated. Name-based and typed getters map a
 * column name to its 1-based number, delegate to getString, and then read the nullFlag it leaves
 * behind through wasNull(). Columns may only be read after next() has returned true.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.uds.ResultSetMetaSkeleton;
import oz.uds.ResultSetSkeleton;

public class OZXMLExResultSet extends ResultSetSkeleton {
	protected final OZLog cat = OZLogManager
			.getLogger("oz40.dm.OZXMLExResultSet");

	private String[] columnNames;
	private String[] columnTypes;
	/**
	 * Expressions are kept as strings and handed to the evaluator on every getString call; entry
	 * i-1 serves column i.
	 */
	private String[] xpathExpressions;
	private javax.xml.xpath.XPath xpath;
	/**
	 * Fixed at construction from nodes.getLength(); next() returns false once rowIndex reaches it.
	 */
	private final int rowCount;
	private NodeList nodes;
	private Node currentNode;
	/**
	 * Holds the index of the next node to return, not the current one: after the first next() it
	 * is 1 while currentNode is item 0.
	 */
	private int rowIndex = 0;
	private boolean nullFlag = true;

	public OZXMLExResultSet(String[] columnNames, String[] columnTypes,
			String[] xpathString, NodeList nodes, XPath xpath) {
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.xpathExpressions = xpathString;
		this.nodes = nodes;
		this.rowCount = nodes.getLength();
		this.xpath = xpath;
	}

	public Node getCurrentNode() {
		return currentNode;
	}

	@Override
	public boolean next() {
		if (rowIndex >= rowCount)
			return false;
		currentNode = this.nodes.item(rowIndex);
		rowIndex++;
		return true;
	}

	@Override
	public boolean first() {
		// Only the index is rewound; currentNode keeps the last row until next() is called again.
		rowIndex = 0;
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
			// With XPathConstants.NODE the evaluator returns the first matching node in document
			// order, or null when nothing matches, such as an expression naming an absent child.
			n = (Node) this.xpath.evaluate(this.xpathExpressions[i - 1],
					currentNode, XPathConstants.NODE);
			if (n == null) {
				nullFlag = true;
				return null;
			} else
				nullFlag = false;
			Object retVal = null;
			try {
				// getTextContent gives the concatenated text of the node and all its descendants.
				retVal = n.getTextContent();
			} catch (Throwable t) {
				// If reading text content throws, the same expression is evaluated again as an
				// XPath string, which yields the string-value of the first match.
				retVal = (String) this.xpath.evaluate(this.xpathExpressions[i
						- 1], currentNode, XPathConstants.STRING);
			}
			return (String) retVal;
		} catch (XPathExpressionException e) {
			String errmsg = "Invalid XPath XML value document; "
					+ e.getMessage();
			cat.warn(errmsg);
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
		// Only "true" in any case or "1" give true; null or padded text like " 1" gives false.
		if ("true".equalsIgnoreCase(v) || "1".equalsIgnoreCase(v))
			return true;
		return false;
	}

	@Override
	public ResultSetMetaData getMetaData() {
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
		// missing column or null value returns null first.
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
		// Null, empty and all-blank values map to null; the trimmed text must otherwise be in the
		// yyyy-mm-dd form or a SQLException wraps the parse error.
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
		// one; "40000" overflows a short and becomes a SQLException.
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
				// Float.valueOf also accepts forms such as "1e3" or "NaN"; "1e3" gives 1000.0.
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
				// BigDecimal keeps the written scale, so "2.50" returns a value with scale 2
				// rather than 2.5.
				return new java.math.BigDecimal(v.trim());
			} catch (Exception e) {
				throw new SQLException(e.getMessage());
			}
		} else
			return null;
	}

}
