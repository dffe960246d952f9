/*
 * Adds package-private name, value and type strings, each null until set, to ParseNode.
 */
package oz.script.node;

public class ConstantDeclarationNode extends ParseNode{
	String name;
	String value;
	String type;
	public ConstantDeclarationNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}
}
