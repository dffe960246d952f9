/*
 * Parse node subclass whose constructor simply forwards the parser and id upward.
 */
package oz.script.node;

public class EmptyNode  extends ParseNode{
    
    public EmptyNode(ScriptParser p, int id)
	{
	super(p, id);
    }

}
