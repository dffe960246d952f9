package oz.framework.ws.wrapper;

import java.sql.Types;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers shared by the SOAP request readers (OZWS_DataModule, OZWS_DataAction, OZWS_DataActionEx).
 */
public class WrapperUtil
{
	/**
	 * Returns the first child element of parent whose tag name (or local name, when the tag has a
	 * namespace prefix) is name; null when parent is null or has no such child.
	 */
	public static Element getChildElement(Element parent, String name)
	{
		// A null parent gives null rather than throwing.
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String tag = n.getNodeName();
			// The prefix is dropped, so "soap:Body" matches "Body" whatever prefix the request
			// uses. The namespace itself is not checked.
			int colon = tag.indexOf(':');
			if (colon >= 0)
				tag = tag.substring(colon + 1);
			// Case sensitive, and a null name throws NullPointerException.
			if (name.equals(tag))
				return (Element) n;
		}
		return null;
	}

	/** Returns the non-null entries of the given array, in order. */
	public static <T> T[] nonNull(T[] array)
	{
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			// Compacts in place: the array passed in is changed, and its first count slots now
			// hold the kept entries.
			if (array[i] != null)
				array[count++] = array[i];
		}
		// copyOf keeps the runtime element type. For example [a, null, b] gives [a, b].
		return java.util.Arrays.copyOf(array, count);
	}

	/**
	 * Maps the TYPE text of a field to a java.sql.Types code. The SQL type names written by
	 * DataModuleXmlWriter.getSqlTypeName and the XML schema type names are both read, case
	 * insensitively; an empty or unknown name is VARCHAR.
	 */
	public static int getDataType(String type)
	{
		// Both null and unknown names fall back to VARCHAR, so a field always gets a type.
		if (type == null)
			return Types.VARCHAR;
		String t = type.trim();
		// A schema prefix is dropped, so "xsd:dateTime" reads as DATETIME.
		int colon = t.indexOf(':');
		if (colon >= 0)
			t = t.substring(colon + 1);
		t = t.toUpperCase();
		if (t.equals("CHAR")) return Types.CHAR;
		if (t.equals("VARCHAR") || t.equals("STRING")) return Types.VARCHAR;
		if (t.equals("LONGVARCHAR")) return Types.LONGVARCHAR;
		if (t.equals("CLOB")) return Types.CLOB;
		if (t.equals("BIT") || t.equals("BOOLEAN")) return Types.BIT;
		if (t.equals("TINYINT") || t.equals("BYTE")) return Types.TINYINT;
		if (t.equals("SMALLINT") || t.equals("SHORT")) return Types.SMALLINT;
		if (t.equals("INTEGER") || t.equals("INT")) return Types.INTEGER;
		if (t.equals("BIGINT") || t.equals("LONG")) return Types.BIGINT;
		if (t.equals("REAL")) return Types.REAL;
		if (t.equals("FLOAT")) return Types.FLOAT;
		if (t.equals("DOUBLE")) return Types.DOUBLE;
		if (t.equals("NUMERIC") || t.equals("NUMBER")) return Types.NUMERIC;
		if (t.equals("DECIMAL")) return Types.DECIMAL;
		if (t.equals("DATE")) return Types.DATE;
		if (t.equals("TIME")) return Types.TIME;
		if (t.equals("TIMESTAMP") || t.equals("DATETIME")) return Types.TIMESTAMP;
		// The schema name base64Binary reads as BINARY.
		if (t.equals("BINARY") || t.equals("BASE64BINARY")) return Types.BINARY;
		if (t.equals("VARBINARY")) return Types.VARBINARY;
		if (t.equals("LONGVARBINARY")) return Types.LONGVARBINARY;
		if (t.equals("BLOB")) return Types.BLOB;
		return Types.VARCHAR;
	}
}
