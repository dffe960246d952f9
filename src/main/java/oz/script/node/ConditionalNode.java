/*
 * Parse node type that only passes its parser and id to ParseNode.
 */
package oz.script.node;

public class ConditionalNode extends ParseNode{

    public ConditionalNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
