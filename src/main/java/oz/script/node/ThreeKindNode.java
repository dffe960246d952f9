/*
 * Parse node carrying three integer fields set to the values zero through two.
 */
package oz.script.node;

public class ThreeKindNode extends ParseNode{
    public ThreeKindNode(ScriptParser p, int id)
	{
	    super(p, id);
	}

    int kindZero = 0;
    int kindOne  = 1;
    int kindTwo  = 2;
    
}
