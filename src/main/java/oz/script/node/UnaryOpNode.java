/*
 * Parse node subclass that only passes its parser and id to ParseNode.
 */
package oz.script.node;

public class UnaryOpNode extends ParseNode{
    
    public UnaryOpNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
