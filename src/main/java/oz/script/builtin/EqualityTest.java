/*
 * Compares the values of its two children for equality and pushes a Boolean. Numbers compare with
 * numbers, and Booleans, strings and Dates only with their own type. A NullValue on either side
 * gives false unless both are NullValue, and any other pairing throws a ScriptException.
 */
package oz.script.builtin;

import java.util.Date;

public class EqualityTest extends Expression {
	public EqualityTest(Environment2 env, int i_) {
		super(env, i_);
	}
	
	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
		getChild(1).execute();
		
		// Children push left then right, so the right-hand value comes off the stack first.
		Object value2=parser.stack.pop();
		Object value1=parser.stack.pop();

		if(value1 instanceof Integer) {
			if(value2 instanceof Integer) {
				parser.stack.push(new Boolean(((Integer) value1).intValue() == ((Integer) value2).intValue()));
			}else if(value2 instanceof Double) {
				// Integer and Double compare as doubles, so 2 == 2.0 gives true.
				parser.stack.push(new Boolean(((Integer) value1).doubleValue() == ((Double) value2).doubleValue()));
			}else if(value2 instanceof NullValue) {
				parser.stack.push(new Boolean(false));
			}else {
				throw new ScriptException(line, column,2,
						parser.sourceName+":equality test is not allowed between int and " +
						"'boolean,string,Date': "
		
						,value1," == ",value2);
			}
		}else if(value1 instanceof Double) {
			if(value2 instanceof Integer) {
				parser.stack.push(new Boolean(((Double) value1).doubleValue() == ((Integer) value2).doubleValue()));
			}else if(value2 instanceof Double) {
				parser.stack.push(new Boolean(((Double) value1).doubleValue() == ((Double) value2).doubleValue()));
			}else if(value2 instanceof NullValue) {
				parser.stack.push(new Boolean(false));
			}else {
				throw new ScriptException(line, column,2,
						parser.sourceName+":equality test is not allowed between double and " +
						"'boolean,string,Date': "				
						,value1," == ",value2);
			}
		}else if(value1 instanceof Boolean) {
			if(value2 instanceof Boolean) {
				parser.stack.push(new Boolean(((Boolean) value1).booleanValue() 
						== ((Boolean) value2).booleanValue()));
			}else if(value2 instanceof NullValue) {
				parser.stack.push(new Boolean(false));
			}else {
				throw new ScriptException(line, column,2,
						parser.sourceName+":equality test is not allowed between boolean and non-boolean"
		
						,value1," == ",value2);
			}					
		}else if(value1 instanceof String) {
			if(value2 instanceof String) {
				// Strings compare by content, not by reference.
				parser.stack.push(new Boolean(((String) value1).equals((String) value2)));
			}else if(value2 instanceof NullValue) {
				parser.stack.push(new Boolean(false));
			}else {
				throw new ScriptException(line, column,2,
						parser.sourceName+":equality test is not allowed between string and non-string"
		
						,value1," == ",value2);
			}	
	
		}else if(value1 instanceof Date) {
			if(value2 instanceof Date) {
				// Date equality compares the millisecond instant, so two Dates on the same day but
				// at different times are unequal.
				parser.stack.push(new Boolean(((Date) value1).equals(value2)));				
			}else if(value2 instanceof NullValue) {
				parser.stack.push(new Boolean(false));
			}else {
				throw new ScriptException(line, column,2,
						parser.sourceName+":equality test is not allowed between Date and non-Date"
		
						,value1," == ",value2);
			}							
		}else if(value1 instanceof NullValue) {
			// A NullValue on the left equals only another NullValue and never raises an error,
			// whatever the right side holds.
			if(value2 instanceof NullValue) {
				parser.stack.push(new Boolean(true));
			}else {
				parser.stack.push(new Boolean(false));
			}						
		}else {
			// Left values of any other type, such as a plain Java null popped from the stack, end
			// here.
			throw new ScriptException(line, column,2,parser.sourceName+":equality invalid type: "
	
					,value1," == ",value2);
		}	
	}
}
