/*
 * Parse node subclass that only passes its parser and id to ParseNode.
 */
package oz.script.node;

public class BreakNode extends ParseNode{
    
    public BreakNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
