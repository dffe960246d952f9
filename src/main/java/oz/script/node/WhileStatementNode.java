/*
 * Plain ParseNode subtype; the parser and starting line are forwarded to super.
 */
package oz.script.node;

public class WhileStatementNode extends ParseNode {	
	public WhileStatementNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}

	
}
