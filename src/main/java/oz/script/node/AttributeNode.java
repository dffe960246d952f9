/*
 * Carries package-private name and value strings, null by default, on top of ParseNode.
 */
package oz.script.node;

public class AttributeNode extends ParseNode{
	String name;
	String value;
	public AttributeNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}	

}
