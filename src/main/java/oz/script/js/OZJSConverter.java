/*
 * Turns values tagged with a java.sql.Types code into JavaScript objects created in a Rhino scope.
 * The converter either enters its own Context with standard objects or borrows a context and scope
 * from the caller. release exits the context only in the first case. It must then run on the
 * thread that built the converter, because Context.enter binds to the current thread.
 */
package oz.script.js;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import oz.script.js.builtin.common.OZBinary;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

public class OZJSConverter {
	/**
	 * True when the context is borrowed, which tells release to leave it entered.
	 */
	private boolean contextExternal = false;
	private Context context = null;
	private ScriptableObject scope = null;

	public OZJSConverter() {
		contextExternal = false;
		context = Context.enter();
		scope = context.initStandardObjects();
	}

	public OZJSConverter(Context context, ScriptableObject scope) {
		contextExternal = true;
		this.context = context;
		this.scope = scope;
	}

	public void release() {
		if (contextExternal) {
			return;
		}
		if (context != null) {
			Context.exit();
		}
	}

	/**
	 * convert java type to javascript type valued
	 * 
	 * @param type
	 *            java type (java.sql.Types)
	 */
	public Object convertToJavascriptValue(int type, Object value) {
		// Null converts to null whatever the type code.
		if (null == value) {
			return null;
		}
		switch (type) {
		case Types.BIT:// boolean
			// A boolean comes back as a JavaScript object made by the Object constructor, not as a
			// primitive.
			return ScriptRuntime.newObject(context, scope, "Object", new Object[] { value });
		case Types.TINYINT:
		case Types.INTEGER:
		case Types.SMALLINT:
			// Small integer types are returned unchanged as Java values.
			return value;
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return ScriptRuntime.newObject(context, scope, "Number", new Object[] { value });
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return ScriptRuntime.newObject(context, scope, "String", new Object[] { value instanceof String ? value : value.toString() });
		case Types.DATE:
		case Types.TIME:
			long time = 0;
			if (value instanceof Long) {
				time = ((Long) value).longValue();
			} else if (value instanceof Timestamp) {// 时间戳类型
                Timestamp ts = (Timestamp) value;
                time = ts.getTime() + (ts.getNanos()/1000000); 
			} else if (value instanceof java.sql.Time){	//java.sql.Time
				time = ((Time)value).getTime();
			} else if (value instanceof Date){	//java.util.Date
			    time = ((Date)value).getTime();
			} else {
				// A value of any other class gives null rather than a Date.
				return null;
			}
			return ScriptRuntime.newObject(context, scope, "Date", new Object[] { new Long(time) });
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			if (!(value instanceof byte[])) {
				return null;
			}
			oz.script.js.builtin.common.OZBinary binaryObject = new oz.script.js.builtin.common.OZBinary();
			// An IOException is swallowed, so the OZBinary is returned holding whatever was read.
			try {
				binaryObject.ReadFromInputStream(new ByteArrayInputStream((byte[]) value));
			} catch (IOException ie) {
			}
			return binaryObject;
		}
		// Any type code not listed, Types.TIMESTAMP among them, becomes a String object of
		// value.toString().
		return ScriptRuntime.newObject(context, scope, "String", new Object[] { value.toString() });
	}
}
