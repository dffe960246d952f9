/*
 * Expression node built from an Environment2 and an id, with no fields of its own.
 */
package oz.script.builtin;

public class NegationNode extends Expression{

    public NegationNode(Environment2 p, int id)
	{
	    super(p, id);
	}
    @Override
    public void execute() throws ScriptException{
	
    }

}
