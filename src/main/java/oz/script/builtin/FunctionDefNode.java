/*
 * Expression node built from an Environment2 and an id, exposing a public name string.
 */
package oz.script.builtin;

public class FunctionDefNode extends Expression{

    public FunctionDefNode(Environment2 p, int id)	{
	super(p, id);
    }

    @Override
    public void execute() throws ScriptException	{
	
    }

    public String name;
}
