/*
 * Parse node carrying four integer fields set to the values zero through three.
 */
package oz.script.node;

public class FourKindNode extends ParseNode{
    public FourKindNode(ScriptParser p, int id)
	{
	    super(p, id);
	}

    int kindZero = 0;
    int kindOne  = 1;
    int kindTwo  = 2;
    int kindThree  = 3;
    
}
