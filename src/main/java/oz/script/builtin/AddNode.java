/*
 * Pops the two evaluated operands of '+' and pushes their sum, choosing the result type by the
 * pair of operand classes. Int with int stays Integer, any pair with a Double gives Double, and a
 * Boolean counts as 1 or 0 beside a number. Strings join only with strings, and every other pair
 * throws a ScriptException naming both operands.
 */
package oz.script.builtin;

/**
 *   '+'  addition between (int,int), (int,double), (double,int), (double,double), (int,boolean), 
 *        (double,boolean), (string,string)
 *        string-string addition
 */
public class AddNode extends Expression {
	
	/**
	 * constructor for AddNode
	 */
    public AddNode(final Environment2 parser, final int l) {
        super(parser, l);
	}
    
    /**
     * executes self and pushes the result into the data stack.
     */    
    @Override
    public void execute() throws ScriptException {
        // The left child is run first so its value lies under the right one on the stack.
        getChild(0).execute();
        getChild(1).execute();
        
        // Pops in reverse order: the top is the right operand, so op1 + op2 keeps the script's
        // left-to-right order, which matters for string joining.
        Object op2 = parser.stack.pop();
        Object op1 = parser.stack.pop();
        
		if( op1 instanceof Integer )
		{
			// Integer addition uses Java int arithmetic, so Integer.MAX_VALUE + 1 wraps to
			// Integer.MIN_VALUE rather than failing.
			if( op2 instanceof Integer )
				parser.stack.push( new Integer( ((Integer)op1).intValue() + ((Integer)op2).intValue() ) );
			else if( op2 instanceof Double )
				parser.stack.push( new Double( ((Integer)op1).doubleValue() + ((Double)op2).doubleValue() ) );
			else if( op2 instanceof Boolean )
				parser.stack.push( new Integer( ((Integer)op1).intValue() + ( (((Boolean)op2).booleanValue()) ? 1 : 0 ) ) );
			else if( op2 instanceof String )
				throw new ScriptException( line, column, 2, parser.sourceName + ":string addtion with nonstring type: ", op1, " + ", op2 );
			else
				throw new ScriptException( line, column, 2, parser.sourceName + ":addition invalid type: ", op1, " + ", op2 );
		}
		else if( op1 instanceof Double )
		{
			// A Double left operand always gives a Double, e.g. 1.5 + true is 1.5 + 1.0 = 2.5.
			if( op2 instanceof Integer )
				parser.stack.push( new Double( ((Double)op1).doubleValue() + ((Integer)op2).doubleValue() ) );
			else if( op2 instanceof Double )
				parser.stack.push( new Double( ((Double)op1).doubleValue() + ((Double)op2).doubleValue() ) );
			else if( op2 instanceof Boolean )
				parser.stack.push( new Double( ((Double)op1).doubleValue() + ( (((Boolean)op2).booleanValue()) ? 1.0d : 0.0d ) ) );
			else if( op2 instanceof String )
				throw new ScriptException( line, column, 2, parser.sourceName + ":string addition with nonstring type: ", op1, " + ", op2 );
			else
				throw new ScriptException( line, column, 2, parser.sourceName + ":addition invalid type: ", op1, " + ", op2 );
		}
		else if( op1 instanceof Boolean )
		{
			// A Boolean is counted only beside a number, e.g. true + 2 gives Integer 3, while true
			// + true throws.
			if( op2 instanceof Integer )
				parser.stack.push( new Integer( ( (((Boolean)op1).booleanValue()) ? 1 : 0 ) + ((Integer)op2).intValue() ) );
			else if( op2 instanceof Double )
				parser.stack.push( new Double( ( (((Boolean)op1).booleanValue()) ? 1.0d : 0.0d ) + ((Double)op2).doubleValue() ) );
			else if( op2 instanceof Boolean )
				throw new ScriptException( line, column, 2, parser.sourceName + ":addition between boolean type: ", op1, " + ", op2 );
			else if( op2 instanceof String )
				throw new ScriptException( line, column, 2, parser.sourceName + ":string addition with nonstring type: ", op1, " + ", op2 );
			else
				throw new ScriptException( line, column, 2, parser.sourceName + ":addition invalid type: ", op1, " + ", op2 );
		}
		else if( op1 instanceof String )
		{
			// Only String + String concatenates; "a" + 1 and 1 + "a" both throw instead of
			// converting the number.
			if( op2 instanceof String )
				parser.stack.push( new String( (String)op1+(String)op2 ) );
			else
				throw new ScriptException( line, column, 2, parser.sourceName + ":string addition with nonstring type: ", op1, " + ", op2 );
		}
		else
			throw new ScriptException( line, column, 2, parser.sourceName + ":addition invalid type: ", op1, " + ", op2 );
	}
}
