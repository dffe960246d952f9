/*
 * Parse node holding a double value, which stays at zero until assigned.
 */
package oz.script.node;

public class NumberNode extends ParseNode{
    double value;
	
    public NumberNode(ScriptParser p, int id) {
	super(p, id);
    }

}
