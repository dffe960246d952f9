package oz.script.builtin;

/** asin - arc sine
 *  arc sine of the operand, only for int and double.
 */
public class AsinNode extends Expression {

	/**
	 * constructor for AsinNode
	 */
	public AsinNode(final Environment2 parser, final int l) {
        super(parser, l);
	}

	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
        Object op = parser.stack.pop();
		
		// The result is always a Double. An operand outside [-1, 1] gives NaN.
		if( op instanceof Double )
			parser.stack.push( new Double( Math.asin( ((Double)op).doubleValue() ) ) );
		else if( op instanceof Integer )
			parser.stack.push( new Double( Math.asin( ((Integer)op).doubleValue() ) ) );
		else
			throw new ScriptException( line, column, 2, parser.sourceName + ":asin: arguments type must be double or int", op, null, null );
	}

}
