/*
 * No members beyond ParseNode; the parser and beginning line are forwarded as given.
 */
package oz.script.node;

public class PrintStatementNode extends ParseNode{
	public PrintStatementNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	} 
}
