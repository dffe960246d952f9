/*
 * Expression node built from an Environment2 and an id that carries two text fields; its execute
 * body is empty.
 */
package oz.script.builtin;

public class MemberAccessNode extends Expression{

    public MemberAccessNode(Environment2 p, int id)
	{
	    super(p, id);
	}
    @Override
    public void execute() throws ScriptException{
	
    }

    String firstText;
    String secondText;

}
