/*
 * Adds package-private name, value and type strings, all null until set, to ParseNode.
 */
package oz.script.node;

public class AttributeDeclarationNode extends ParseNode{
	String name;
	String value;
	String type;
	
	public AttributeDeclarationNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}

}
