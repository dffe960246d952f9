/*
 * Parse node type that only passes its parser and id to ParseNode.
 */
package oz.script.node;

public class ArgumentsNode extends ParseNode{

    public ArgumentsNode(ScriptParser p, int id)
	{
	super(p, id);
    }


}
