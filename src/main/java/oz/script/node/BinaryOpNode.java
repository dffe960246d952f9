/*
 * Parse node type adding no state beyond what ParseNode already holds.
 */
package oz.script.node;

public class BinaryOpNode extends ParseNode{

    public BinaryOpNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
