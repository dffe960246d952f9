/*
 * Adds package-private name, value and type strings, null until set, to ParseNode.
 */
package oz.script.node;

public class VariableDeclarationNode extends ParseNode{
	String name;
	String value;
	String type;
	public VariableDeclarationNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}
}
