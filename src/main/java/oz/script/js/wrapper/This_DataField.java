/*
 * Exposes one field to Rhino scripts. After jsConstructor stores the field, GetValue reads the
 * field's session string and converts it to a Java value chosen by its JDBC type code, using
 * defaults for missing values and null for text it cannot convert.
 */
package oz.script.js.wrapper;

import java.sql.Types;
import java.util.Date;

import oz.dm.meta.OZField;
import oz.uds.ResultSetMetaSkeleton;

import org.mozilla.javascript.ScriptableObject;

public class This_DataField extends ScriptableObject {
	private OZField field;
			
	public This_DataField() {
		field = null;
	}
	public String getClassName() {
		return "This_DataField";
	}
	public void jsConstructor(Object object) {
		field = (OZField)object;
	}

	public String jsFunction_GetFieldName() {
		return field.getFieldName();
	}
	public String jsFunction_GetFieldType() {
		// The JDBC type code is turned into a name by ResultSetMetaSkeleton.typeName.
		return ResultSetMetaSkeleton.typeName(field.getFieldType());
	}
	public boolean jsFunction_IsNull() {
		return field.isNull();
	}
	public boolean jsFunction_IsCalculatedField() {
		// Type 2 is the same code the query set wrapper's GetField uses to choose the
		// calculated-field wrapper.
		return field.getType() == 2;
	}
	public boolean jsFunction_IsDecrypt() {
		return field.IsDecrypt();
	}
	
	public Object jsFunction_GetValue() {
		try {
			int fieldType = field.getFieldType();
			String s = field.getStringFromSession();
			switch (fieldType) {
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					if (s == null) {
						return new String("");
					}
					return new String(s);
				case Types.BIT:
					// A null session string throws here, and the outer catch turns that into null.
					return new Boolean(s.equalsIgnoreCase("true"));
				case Types.INTEGER: 
					try {
						if (s == null) {
							// Null or unparsable text yields 0, so "12x" gives 0.
							return new Integer(0);
						} else {
							return new Integer(Integer.parseInt(s));
						}
					} catch (NumberFormatException ne) {
						return new Integer(0);
					}
				// a non-empty value that cannot be read as a date falls through to the following conversions
				case Types.DATE:
					try {
						return new Date(field.getDate().getTime());
					} catch (Exception e) {
						if (s == null || s.length() == 0) {
							// Missing or empty date text gives new Date(0), the epoch.
							return new Date(0);
						}
					}
				case Types.TIME:
					try {
						return new Date(field.getTime().getTime());
					} catch (Exception e) {
						if (s == null || s.length() == 0) {
							return new Date(0);
						}
					}
				case Types.TIMESTAMP:
					try {
						return new Date(field.getTimestamp().getTime());
					} catch (Exception e) {
						if (s == null || s.length() == 0) {
							return new Date(0);
						}
					}
				case Types.NUMERIC: // 2
				case Types.DECIMAL: // 3
				case Types.TINYINT: // -6
				case Types.BIGINT: // -5
				case Types.SMALLINT: // 5
				case Types.FLOAT: // 6
				case Types.REAL: // 7
				case Types.DOUBLE: // 8
					// Null or empty text gives 0.0 and "12.5" gives 12.5; other unparsable text
					// such as "abc" reaches the return null below.
					try {
						if (s == null) {
							return new Double(0);
						} else {
							return new Double(Double.valueOf(s).doubleValue());
						}
					} catch (NumberFormatException ne) {
						if (s.length() == 0) {
							return new Double(0);
						}
					}
					return null;
				default:
					return null;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
