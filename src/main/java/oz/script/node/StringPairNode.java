/*
 * Parse node holding package-private key and value strings.
 */
package oz.script.node;

public class StringPairNode extends ParseNode{
    String key;
    String value;
    
    public StringPairNode(ScriptParser p, int id)
	{
	super(p, id);
    }


}
