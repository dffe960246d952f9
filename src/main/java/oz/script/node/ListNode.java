/*
 * Parse node type adding no state beyond what ParseNode already holds.
 */
package oz.script.node;

public class ListNode  extends ParseNode{
    
    public ListNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
