package oz.script.builtin;

/**
 * Base of the builtin script's syntax tree. The parser (Environment2) builds the tree through its
 * ExprStack; each node runs against the parser's data stack when executed. A plain Expression is
 * a statement list: it executes its children in order.
 */
public class Expression implements ExprNode {

	/** the parser that built this node, holding the run state (stack, symbols, data sets) */
	protected Environment2 parser;

	/** position of the node's first token in the script text */
	public int line;
	public int column;

	protected Expression parent;
	/**
	 * Starts empty, so a node with no children executes as a no-op and getChildCount gives 0.
	 */
	protected Expression[] children = new Expression[0];

	public Expression(int line) {
		this.line = line;
	}

	public Expression(Environment2 parser, int line) {
		this.parser = parser;
		this.line = line;
	}

	public Expression getChild(int i) {
		return children[i];
	}

	public int getChildCount() {
		return children.length;
	}

	/**
	 * Runs the children in order, as a block or the whole script does.
	 */
	public void execute() throws ScriptException {
		for (int i = 0; i < children.length; i++) {
			children[i].execute();
		}
	}

	/**
	 * Takes the position of the token the parser stands on when the node's scope opens.
	 */
	public void enterScope() {
		// Without a current token the node keeps the line given to its constructor and column
		// stays 0.
		if (parser != null && parser.current != null) {
			line = parser.current.line;
			column = parser.current.column;
		}
	}

	/**
	 * Nothing to finish: the children are in place once the scope closes.
	 */
	public void exitScope() {
	}

	public void attach(ExprNode expr) {
		// Only records the parent; an ExprNode that is not an Expression fails here with
		// ClassCastException.
		parent = (Expression)expr;
	}

	/**
	 * Puts a child at index i, growing the child array as needed.
	 */
	public void attachRepeated(ExprNode expr, int i) {
		if (i >= children.length) {
			// Grows to exactly i + 1 and keeps the children already placed; attaching at 3 to an
			// array of length 1 gives length 4, with slots 1 and 2 still null.
			Expression[] c = new Expression[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = (Expression)expr;
	}
}
