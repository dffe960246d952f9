/*
 * Parse node exposing public left and right strings, both null initially.
 */
package oz.script.node;

public class TwoStringNode  extends ParseNode{

    public TwoStringNode(ScriptParser p, int id)
	{
	super(p, id);
    }

        public String left = null;
        public String right = null;

}
