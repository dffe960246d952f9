/*
 * Expression node built from an Environment2 and an id, exposing a public name string.
 */
package oz.script.builtin;

public class VariableRefNode  extends Expression{

    public VariableRefNode(Environment2 p, int id)   {
	super(p, id);
    }

    @Override
    public void execute() throws ScriptException      {
	
    }

    public String name;
}
