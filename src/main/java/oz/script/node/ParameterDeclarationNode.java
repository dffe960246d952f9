/*
 * Adds package-private name, value and type strings, null until set, to ParseNode.
 */
package oz.script.node;

public class ParameterDeclarationNode extends ParseNode{
	String name;
	String value;
	String type;
	public ParameterDeclarationNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}
}
