package oz.script.builtin;

/** acos - arc cosine
 *  arc cosine of the operand, only for int and double.
 */
public class AcosNode extends Expression {
	
	/**
	 * constructor for AcosNode
	 */    
	public AcosNode(final Environment2 parser, final int l) {
        super(parser, l);
		}

	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
        Object op = parser.stack.pop();
		
		// Integers are widened to double, and the result is always a Double. An operand outside
		// [-1, 1] gives NaN.
		if( op instanceof Double )
			parser.stack.push( new Double( Math.acos( ((Double)op).doubleValue() ) ) );
		else if( op instanceof Integer )
			parser.stack.push( new Double( Math.acos( ((Integer)op).doubleValue() ) ) );
		else
			throw new ScriptException( line, column, 2, parser.sourceName + ":acos: arguments type must be double or int", op, null, null );
	}
	
}
