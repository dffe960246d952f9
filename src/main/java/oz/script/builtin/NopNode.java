package oz.script.builtin;

/**
 * No-operation node; execute does nothing.
 */
public class NopNode extends Expression{

    public NopNode(Environment2 p, int id)
	{
	    super(p, id);
	}

    @Override
    public void execute() throws ScriptException{
	
    }

}
