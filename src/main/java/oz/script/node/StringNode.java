/*
 * Parse node with a public text string that stays null until set.
 */
package oz.script.node;

public class StringNode extends ParseNode {
    public String text = null;

    public StringNode(ScriptParser p, int id)    {
	super(p, id);
    }


}
