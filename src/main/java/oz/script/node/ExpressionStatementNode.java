/*
 * No members of its own; the parser and starting line pass straight to ParseNode.
 */
package oz.script.node;

public class ExpressionStatementNode extends ParseNode{	
	public ExpressionStatementNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);		
	}	
}
