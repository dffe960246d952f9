/*
 * Parse node subclass whose constructor simply forwards the parser and id upward.
 */
package oz.script.node;

public class AssignNode extends ParseNode{
    
    public AssignNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
