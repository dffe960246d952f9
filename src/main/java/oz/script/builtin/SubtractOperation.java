/*
 * Evaluates the left child and then the right child, and pushes left minus right. Int minus int
 * stays an int, a double on either side gives a double, and a boolean counts as 1 or 0 against a
 * number, but two booleans are rejected. A string operand, or any pairing not handled, raises a
 * ScriptException.
 */
package oz.script.builtin;

public class SubtractOperation extends Expression {

	public SubtractOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
		getChild(1).execute();
		// The right operand was pushed last, so it comes off the stack first.
		Object toShift = parser.stack.pop();
		Object base = parser.stack.pop();
		if (base instanceof Integer) {
			if (toShift instanceof Integer) {
				// Int subtraction wraps on overflow, so Integer.MIN_VALUE - 1 gives
				// Integer.MAX_VALUE.
				parser.stack.push(new Integer(((Integer)base).intValue() - ((Integer)toShift).intValue()));
				return;
			} else if (toShift instanceof Double) {
				parser.stack.push(new Double(((Integer)base).doubleValue() - ((Double)toShift).doubleValue()));
				return;
			} else if (toShift instanceof Boolean) {
				// For example, 5 - true gives 4, and the result stays an int.
				parser.stack.push(new Integer(((Integer)base).intValue() - (((Boolean)toShift).booleanValue() ? 1 : 0)));
				return;
			} else if (toShift instanceof String) {
				throw new ScriptException(line, column, 2, parser.sourceName + ":substraction with string! ", toShift, " - ", base);
			}
		} else if (base instanceof Double) {
			if (toShift instanceof Integer) {
				parser.stack.push(new Double(((Double)base).doubleValue() - ((Integer)toShift).doubleValue()));
				return;
			} else if (toShift instanceof Double) {
				parser.stack.push(new Double(((Double)base).doubleValue() - ((Double)toShift).doubleValue()));
				return;
			} else if (toShift instanceof Boolean) {
				parser.stack.push(new Double(((Double)base).doubleValue() - (((Boolean)toShift).booleanValue() ? 1 : 0)));
				return;
			} else if (toShift instanceof String) {
				throw new ScriptException(line, column, 2, parser.sourceName + ":substraction with string! ", toShift, " - ", base);
			}

		} else if (base instanceof Boolean) {
			if (toShift instanceof Integer) {
				parser.stack.push(new Integer((((Boolean)base).booleanValue() ? 1 : 0) - ((Integer)toShift).intValue()));
				return;
			} else if (toShift instanceof Double) {
				// For example, true - 0.5 gives 0.5 as a double.
				parser.stack.push(new Double((((Boolean)base).booleanValue() ? 1 : 0) - ((Double)toShift).doubleValue()));
				return;
			} else if (toShift instanceof Boolean) {
				throw new ScriptException(line, column, 2, parser.sourceName + ":substraction between boolean type: ", toShift, " - ", base);
			} else if (toShift instanceof String) {
				throw new ScriptException(line, column, 2, parser.sourceName + ":substraction with string type: ", toShift, " - ", base);
			}
		} else if (base instanceof String) {
			throw new ScriptException(line, column, 2, parser.sourceName + ":substraction with string type: ", base, " - ", toShift);
		}
		// Reached when no branch returned, for example with a Date or NullValue operand, or an int
		// minus a Date.
		throw new ScriptException(line, column, 2, parser.sourceName + ":substraction invalid type:", base, " - ", toShift);
	}
}
