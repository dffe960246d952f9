/*
 * Adds package-private name, value and type strings, null until assigned, to ParseNode.
 */
package oz.script.node;

public class FieldDeclarationNode extends ParseNode{
	String name;
	String value;
	String type;
	public FieldDeclarationNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}
}
