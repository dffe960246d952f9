/*
 * Adds one public name string, null until assigned, to ParseNode.
 */
package oz.script.node;

public class IdentifierNode extends ParseNode{			
	public String name;
	public IdentifierNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}		
}
