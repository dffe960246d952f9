/*
 * Adds nothing to ParseNode; construction forwards the parser and starting line unchanged.
 */
package oz.script.node;

public class DoWhileStatementNode extends ParseNode {

	public DoWhileStatementNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}

}
