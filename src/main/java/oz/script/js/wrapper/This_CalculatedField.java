/*
 * Exposes an OZCalculatedField to Rhino scripts. The field is set once by jsConstructor, and the
 * name, null and decrypt queries are forwarded to it. GetValue turns the field's session string
 * into a Java value chosen by the field's JDBC type code.
 */
package oz.script.js.wrapper;

import java.sql.Types;
import java.util.Date;

import oz.dm.meta.OZCalculatedField;
import oz.uds.ResultSetMetaSkeleton;

import org.mozilla.javascript.ScriptableObject;

/**
 * 计算字段包装类
 */
public class This_CalculatedField extends ScriptableObject {

	private OZCalculatedField calculatedField = null;

	/**
	 * 获取类的名称
	 * 
	 * @return 类名
	 */
	public String getClassName() {
		return "This_CalculatedField";
	}

	public void jsConstructor(Object field) {
		this.calculatedField = (OZCalculatedField) field;
	}

	/**
	 * 返回字段名
	 * 
	 * @return 字段名
	 */
	public String jsFunction_GetFieldName() {
		return calculatedField.getFieldName();
	}

	/**
	 * 返回字段类型
	 * 
	 * @return 字段类型
	 */
	public String jsFunction_GetFieldType() {
		return ResultSetMetaSkeleton.typeName(calculatedField.getFieldType());
	}

	/**
	 * 返回字段值是否为null
	 * 
	 * @return 字段值是否为null
	 */
	public boolean jsFunction_IsNull() {
		return calculatedField.isNull();
	}

	/**
	 * 返回是否为计算字段
	 * 
	 * @return 是否为计算字段
	 */
	public boolean jsFunction_IsCalculatedField() {
		// field type 2 marks a calculated field
		return calculatedField.getType() == 2;
	}

	/**
	 * 返回字段值是否需要解密
	 * 
	 * @return 字段值是否需要解密
	 */
	public boolean jsFunction_IsDecrypt() {
		return calculatedField.IsDecrypt();
	}

	/**
	 * 返回计算字段值
	 * 
	 * @return 字段的值
	 */
	public Object jsFunction_GetValue() {
		// Most types are parsed from the session string. The date and time types try the typed
		// getters first. Any exception that escapes the switch returns null.
		try {
			int fieldType = calculatedField.getFieldType();
			String value = calculatedField.getStringFromSession();
			switch (fieldType) {

			case Types.INTEGER:
				try {
					// Null or unparsable text gives 0: "12" gives 12 and "x" gives 0.
					if (value == null)
						return new Integer(0);
					return new Integer(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					return new Integer(0);
				}
			case Types.BIT:
				// Only a case-insensitive "true" gives true.
				return new Boolean(value.equalsIgnoreCase("true"));
			case Types.DATE:
				try {
					// Copies the typed value into a new java.util.Date. If that fails and the
					// string is null or empty, it returns the epoch, Date(0).
					return new Date(calculatedField.getDate().getTime());
				} catch (Exception e) {
					if (value == null || value.length() == 0)
						return new Date(0);
				}
			case 92: // time
				try {
					return new Date(calculatedField.getTime().getTime());
				} catch (Exception e) {
					if (value == null || value.length() == 0)
						return new Date(0);
				}
			case 93: // Datetime
				try {
					return new Date(calculatedField.getTimestamp().getTime());
				} catch (Exception e) {
					if (value == null || value.length() == 0)
						return new Date(0);
				}
			// All of these numeric types, including the integer kinds, come back as Double, and
			// null gives 0.0.
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.BIGINT:
				try {
					if (value == null)
						return new Double(0.0);
					else
						return new Double(Double.valueOf(value).doubleValue());
				} catch (NumberFormatException e) {
					// Unparsable text gives 0.0 only when it is empty: "" gives 0.0, while "abc"
					// gives null.
					if (value.length() == 0)
						return new Double(0.0);
					else
						return null;
				}

			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				if (value == null)
					return new String("");
				return new String(value);
			}
		} catch (Exception e) {
			return null;
		}
		// Type codes not listed in the switch return null.
		return null;
	}

}
