package oz.script.node;

/**
 * Parse node for a block.
 */
public class BlockNode  extends ParseNode{
    public BlockNode(ScriptParser p, int id)
	{
	super(p, id);
    }
}
