/*
 * Parse node subclass that only passes its parser and id to ParseNode.
 */
package oz.script.node;

public class LoopNode extends ParseNode{

    public LoopNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
