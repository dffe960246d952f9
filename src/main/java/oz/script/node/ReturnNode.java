/*
 * Parse node type whose one constructor passes the parser and id to ParseNode.
 */
package oz.script.node;

public class ReturnNode extends ParseNode{
    
    public ReturnNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
