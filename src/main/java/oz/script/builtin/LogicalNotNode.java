/*
 * Expression node built from an Environment2 and an id, with no fields of its own.
 */
package oz.script.builtin;

public class LogicalNotNode extends Expression{

    public LogicalNotNode(Environment2 p, int id)
	{
	    super(p, id);
	}

    @Override
    public void execute() throws ScriptException{
	
    }

}
