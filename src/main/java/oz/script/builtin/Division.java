/*
 * Divides the first child's value by the second's for Integer, Double and Boolean operands and
 * pushes the quotient; strings, boolean-by-boolean and any other pairing end in a ScriptException.
 */
package oz.script.builtin;

public class Division extends Expression {
	public Division(Environment2 env, int i_) {
		super(env, i_);
	}
	
	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
		getChild(1).execute();
		
		// The second operand was pushed last, so it is popped first.
		Object arg2_=parser.stack.pop();
		Object arg1_=parser.stack.pop();

		if(arg1_ instanceof Integer) {
			if(arg2_ instanceof Integer) {
				// Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a
				// zero divisor raises Java's ArithmeticException.
				parser.stack.push(new Integer(((Integer) arg1_).intValue() / ((Integer) arg2_).intValue()));
				return;
			}else if(arg2_ instanceof Double) {
				parser.stack.push(new Double(((Integer) arg1_).doubleValue() / ((Double) arg2_).doubleValue() ));
				return;
			}else if(arg2_ instanceof Boolean) {
				// A Boolean counts as 1 for true and 0 for false, so an Integer divided by false
				// divides by zero.
				parser.stack.push(new Integer(((Integer) arg1_).intValue() / (((Boolean) arg2_).booleanValue() ? 1 : 0)));
				return;
			}else if(arg2_ instanceof String) {
				throw new ScriptException(line, column,2, parser.sourceName+
						":division with string! ",arg1_," / ",arg2_);
			}
		}else if(arg1_ instanceof Double) {
			if(arg2_ instanceof Integer) {
				// With a Double on either side the result is a Double, so 7.0 / 2 gives 3.5;
				// dividing by zero gives infinity or NaN rather than an error.
				parser.stack.push(new Double(((Double) arg1_).doubleValue() / ((Integer) arg2_).doubleValue()));
				return;
			}else if(arg2_ instanceof Double) {
				parser.stack.push(new Double(((Double) arg1_).doubleValue() / ((Double) arg2_).doubleValue() ));
				return;
			}else if(arg2_ instanceof Boolean) {
				parser.stack.push(new Double(((Double) arg1_).doubleValue() / (((Boolean) arg2_).booleanValue() ? 1.0 : 0.0)));
				return;
			}else if(arg2_ instanceof String) {
				throw new ScriptException(line, column,2, parser.sourceName+
						":division with string! ",arg1_," / ",arg2_);
			}
		}else if(arg1_ instanceof Boolean) {
			if(arg2_ instanceof Integer) {
				parser.stack.push(new Integer(   (((Boolean) arg1_).booleanValue() ? 1 : 0) / ((Integer) arg2_).intValue()   ));
				return;
			}else if(arg2_ instanceof Double) {
				parser.stack.push(new Double(   (((Boolean) arg1_).booleanValue() ? 1.0 : 0.0) / ((Double) arg2_).doubleValue()   ));
				return;
			}else if(arg2_ instanceof Boolean) {
				throw new ScriptException(line, column,2, parser.sourceName+
						":division between boolean type: ",arg1_," / ",arg2_);
			}else if(arg2_ instanceof String) {
				throw new ScriptException(line, column,2, parser.sourceName+
						":division with string type: ",arg1_," / ",arg2_);
			}
		}else if(arg1_ instanceof String) {			
			throw new ScriptException(line, column,2, parser.sourceName+":division with string type: "
					,arg1_," / ",arg2_);
		}
			
		// Reached when a pair matches no branch above, such as an Integer with a Date.
		throw new ScriptException(line, column,2, parser.sourceName+":division invalid type: "
				,arg1_," / ",arg2_);
	}
}
