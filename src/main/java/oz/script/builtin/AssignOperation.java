/*
 * Evaluates the right-hand child, pops its value and stores it in an already declared variable
 * named by the left-hand SymbolNode, converting the value to the variable's type code. Global
 * symbols resolve in parser.globals and all others in parser.locals. An undeclared name, an
 * unconvertible value or a NullValue raises a ScriptException.
 */
package oz.script.builtin;

import java.util.Date;
import java.util.Hashtable;

public class AssignOperation extends Expression implements Evaluable {

	public AssignOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	/**
	 * Only a NullValue yields "null", and that text selects the null-assignment message below.
	 */
	String typeName(Object val) {
		if (val instanceof Integer) return "int";
		if (val instanceof Boolean) return "bool";
		if (val instanceof Double) return "double";
		if (val instanceof String) return "string";
		if (val instanceof Date) return "Date";
		if (val instanceof NullValue) return "null";
		return "unknown";
	}

	@Override
	public void execute() throws ScriptException {
		// The right side runs before the target is checked, so its side effects happen even when
		// the assignment then fails.
		getChild(1).execute();
		Object val = parser.stack.pop();
		SymbolNode sym;
		try {
			sym = (SymbolNode)getChild(0);
		} catch (ClassCastException e) {
			throw new ScriptException(line, column, 2, parser.sourceName + ":illegal context error occured while type casting: " + val + "");
		}
		String key = sym.identifier;
		Hashtable table = (sym instanceof GlobalSymbolNode) ? parser.globals : parser.locals;
		// From here sym refers to the declared table entry, and its typeCode and value are used
		// instead of the tree node's.
		if (null != (sym = (SymbolNode)table.get(key))) {
			try {
				switch (sym.typeCode) {
					// Numbers become true when nonzero. A string becomes true only when it equals
					// "true" ignoring case, so "yes" gives false.
					case 1:
					case 51:
						if (val instanceof Boolean) {
							sym.value = val;
						} else if (val instanceof Integer) {
							sym.value = new Boolean(((Integer)val).intValue() != 0);
						} else if (val instanceof Double) {
							sym.value = new Boolean(((Double)val).doubleValue() != 0);
						} else if (val instanceof String) {
							sym.value = new Boolean((String)val);
						} else {
							if (typeName(val).equals("null"))
								throw new ScriptException(line, column, 2, parser.sourceName + ": 'null' value assignment is illegal");
							else
								throw new ScriptException(line, column, 2, parser.sourceName + ": illegal type conversion '" + typeName(val) + "' to " + "BOOL");
						}
						break;
					// Doubles truncate toward zero, so -2.9 gives -2. A string is parsed as an int
					// and, failing that, as a double that is then truncated, so "3.7" gives 3.
					case 2:
					case 52:
						if (val instanceof Boolean) {
							sym.value = ((Boolean)val).booleanValue() ? new Integer(1) : new Integer(0);
						} else if (val instanceof Integer) {
							sym.value = val;
						} else if (val instanceof Double) {
							sym.value = new Integer(((Double)val).intValue());
						} else if (val instanceof String) {
							try {
								sym.value = new Integer(Integer.parseInt((String)val));
							} catch (NumberFormatException e) {
								sym.value = new Integer(Double.valueOf((String)val).intValue());
							}
						} else {
							throw new ScriptException(line, column, 2, parser.sourceName + ":illegal type conversion '" + typeName(val) + "' to " + "INT");
						}
						break;
					// A non-numeric string makes Double.valueOf throw, and the catch below reports
					// it.
					case 3:
					case 53:
						if (val instanceof Boolean) {
							sym.value = ((Boolean)val).booleanValue() ? new Double(1) : new Double(0);
						} else if (val instanceof Integer) {
							sym.value = new Double(((Integer)val).doubleValue());
						} else if (val instanceof Double) {
							sym.value = val;
						} else if (val instanceof String ) {
							sym.value = new Double(Double.valueOf((String)val).doubleValue());
						} else {
							if (typeName(val).equals("null"))
								throw new ScriptException(line, column, 2, parser.sourceName + ": 'null' value assignment is illegal");
							else
								throw new ScriptException(line, column, 2, parser.sourceName + ":illegal type conversion '" + typeName(val) + "' to " + "DOUBLE");
						}
						break;
					case 4:
					case 54:
						if (val instanceof Integer) {
							sym.value = new String(String.valueOf(((Integer)val).intValue()));
						} else if (val instanceof Double) {
							sym.value = new String(((Double)val).toString());
						} else if (val instanceof String ) {
							sym.value = val;
						} else if (val instanceof Boolean) {
							sym.value = ((Boolean)val).booleanValue() ? new String("true") : new String("false");
						} else if (val instanceof Date) {
							sym.value = ((Date) val).toString();
						} else {
							if (typeName(val).equals("null"))
								throw new ScriptException(line, column, 2, parser.sourceName + ": 'null' value assignment is illegal");
							else
								throw new ScriptException(line, column, 2, parser.sourceName + ":illegal type conversion '" + typeName(val) + "' to " + "STRING");
						}
						break;
					// A new Date with the same time is stored, so later changes to the source Date
					// do not reach the variable.
					case 5:
					case 55:
						if ((val instanceof Date)) {
							sym.value = new Date(((Date)val).getTime());
						} else {
							if (typeName(val).equals("null"))
								throw new ScriptException(line, column, 2, parser.sourceName + ": 'null' value assignment is illegal");
							else
								throw new ScriptException(line, column, 2, parser.sourceName + ":illegal type conversion '" + typeName(val) + "' to " + "Date.");
						}
						break;
				}
				// Type codes not listed above leave the value unchanged.
				table.put(key, sym);
			} catch (Throwable e) {
				// Every Throwable from the conversion ends up here, including the ScriptExceptions
				// thrown above. It is replaced by a message chosen by type code: int and double
				// targets report a bad number string, and all others report a general casting
				// error.
				switch (sym.typeCode) {
					case 2:
					case 52:
						throw new ScriptException(line, column, 2, parser.sourceName +":string is not a INT type number representation or excess the representaion limit.\n" +
								"sym: [" + key + "] <= val: [" + val + "]");
					case 3:
					case 53:
						throw new ScriptException(line, column, 2, parser.sourceName +":string is not a DOUBLE type number representation or excess the representaion limit.\n" +
								"sym: [" + key + "] <= val :[" + val + "]");
					default:
						System.out.println(e);
						throw new ScriptException(line, column, 2, parser.sourceName +": unknown error occured while type casting: " +
								"sym: [" + key + "] <= val: [" + val + "]" );
				}
			}
		} else {
			throw new ScriptException(line, column, 2, parser.sourceName + ":undefied L-value symbol : " + key + "[" + val + "]");
		}
	}
}
