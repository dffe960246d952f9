package oz.script.builtin;

/**
 * just returns and does nothing.
 */
public class NopNode extends Expression {
	
	/**
	 * constructor for NopNode
	 */	
	public NopNode( Environment2 parser, int l ) {
		super( parser, l );
	}

	/**
	 * Pushes nothing, so a parent that pops a value from it gets an earlier stack entry.
	 */
	@Override
	public void execute() throws ScriptException {
		/* do nothing, just return */
	}

}
