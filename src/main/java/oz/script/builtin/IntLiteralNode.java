package oz.script.builtin;

/**
 * forms an integer node to be evaluated as expressions.
 */
public class IntLiteralNode extends Expression {

	int value;

    /**
     * constructor for IntegerNode
     */
    public IntLiteralNode(final Environment2 parser, final int l) {
        super(parser, l);
    }
     
	/**
	 * push an integer value into the stack
	 */
	@Override
	public void execute() {
		// value is never set by the constructor, so it stays 0 unless assigned elsewhere.
		parser.stack.push( new Integer(value) );
	}

}
