/*
 * Expression node built from an Environment2 and an id that carries three text fields; its execute
 * body is empty.
 */
package oz.script.builtin;

public class ForEachNode extends Expression{

    public ForEachNode(Environment2 p, int id)
	{
	    super(p, id);
	}
    @Override
    public void execute() throws ScriptException{
	
    }

    String firstText;
    String secondText;
    String thirdText;

}
