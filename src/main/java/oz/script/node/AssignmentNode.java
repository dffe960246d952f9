/*
 * Adds package-private name and value strings, both null until set, to ParseNode.
 */
package oz.script.node;

public class AssignmentNode extends ParseNode{
	String name;
	String value;
	public AssignmentNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}
}
