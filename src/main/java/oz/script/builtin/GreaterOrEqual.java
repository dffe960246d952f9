/*
 * Tests whether the first child's value is greater than or equal to the second's and pushes a
 * Boolean. Only Integer and Double operands are compared; Booleans, strings and other pairings
 * throw a ScriptException.
 */
package oz.script.builtin;

public class GreaterOrEqual extends Expression {
	public GreaterOrEqual(Environment2 env, int i_) {
		super(env, i_);
	}
	
	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
		getChild(1).execute();
		
		// The right operand is popped first because it was pushed last.
		Object value2=parser.stack.pop();
		Object value1=parser.stack.pop();

		if(value1 instanceof Integer) {
			if(value2 instanceof Integer) {
				parser.stack.push(new Boolean(((Integer) value1).intValue() >= ((Integer) value2).intValue()));
				return;
			}else if(value2 instanceof Double) {
				// Mixed Integer and Double operands compare as doubles, so 3 >= 2.5 gives true.
				parser.stack.push(new Boolean(((Integer) value1).doubleValue() >= ((Double) value2).doubleValue()));
				return;
			}else if(value2 instanceof Boolean) {
				throw new ScriptException(line, column,2,parser.sourceName+":size comarison between int and boolean: "
		
						,value2," >= ",value1);
			}else if(value2 instanceof String) {
				throw new ScriptException(line, column,2,parser.sourceName+":size comarison between int and string: "
				
						,value2," >= ",value1);
			}
		}else if(value1 instanceof Double) {
			if(value2 instanceof Integer) {
				parser.stack.push(new Boolean(((Double) value1).doubleValue() >= ((Integer) value2).doubleValue()));
				return;
			}else if(value2 instanceof Double) {
				parser.stack.push(new Boolean(((Double) value1).doubleValue() >= ((Double) value2).doubleValue()));
				return;
			}else if(value2 instanceof Boolean) {
				throw new ScriptException(line, column,2,parser.sourceName+":size comarison between double and booean: "
		
						,value2," >= ",value1);
			}else if(value2 instanceof String) {
				throw new ScriptException(line, column,2,parser.sourceName+":size comarison between double and string: "
				
						,value2," >= ",value1);
			}		
							
		}else if(value1 instanceof Boolean) {					
			// A Boolean or string on the left is rejected whatever the right side is.
			throw new ScriptException(line, column,2,parser.sourceName+":boolean is not size comparable: "
		
					,value2," >= ",value1);
		}else if(value1 instanceof String) {
			throw new ScriptException(line, column,2,parser.sourceName+":string is not size comparable: "
		
					,value2," >= ",value1);
		}
		// Reached when no branch returned or threw, such as an Integer compared with a Date or a
		// null value.
		throw new ScriptException(line, column,2,parser.sourceName+": illigal size comparison: "
	
				,value2," >= ",value1);
	}
}
