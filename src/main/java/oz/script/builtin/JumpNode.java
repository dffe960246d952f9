/*
 * Expression node built from an Environment2 and an id, holding a label string.
 */
package oz.script.builtin;

public class JumpNode  extends Expression{

    public JumpNode(Environment2 p, int id)
	{
	    super(p, id);
	}
    
    @Override
    public void execute() throws ScriptException{
	
    }

    String label;
}
