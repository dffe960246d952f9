/*
 * Parse node with four integer fields set to zero through three and a public label.
 */
package oz.script.node;

public class LabelKindNode extends ParseNode{
    public LabelKindNode(ScriptParser p, int id)
	{
	super(p, id);
    }
    int kindZero = 0;
    int kindOne  = 1;
    int kindTwo  = 2;
    int kindThree  = 3;
    public String label;
}
