package oz.script.builtin;

/** abs - int/double absolute value
 *  absolute value of the operand, only for int and double.
 */
public class AbsNode extends Expression {
	
	/**
	 * constructor for AbsNode
	 */  
    public AbsNode(final Environment2 parser, final int l) {
        super(parser, l);
    }
    
    @Override
    public void execute() throws ScriptException {
        getChild(0).execute();
        Object op = parser.stack.pop();

		// A Double stays a Double and an Integer stays an Integer. Math.abs of Integer.MIN_VALUE
		// stays negative.
		if( op instanceof Double )
			parser.stack.push( new Double( Math.abs( ((Double)op).doubleValue() ) ) );
		else if( op instanceof Integer )
			parser.stack.push( new Integer( Math.abs( ((Integer)op).intValue() ) ) );
		else
			throw new ScriptException( line, column, 2, parser.sourceName + ":abs: arguments type must be double or int", op, null, null );
	}
}
