package oz.script.builtin;

/**
 * No-operation node; just returns and does nothing.
 */
public class NopNode extends Expression{

    public NopNode(Environment2 p, int id)
	{
	    super(p, id);
	}

    /**
     * Pushes nothing, so a parent that pops a value from it gets an earlier stack entry.
     */
    @Override
    public void execute() throws ScriptException{
	/* do nothing, just return */
    }

}
