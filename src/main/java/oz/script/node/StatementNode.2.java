package oz.script.node;

/**
 * Parse node for a statement.
 */
public class StatementNode extends ParseNode{
    
    public StatementNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
