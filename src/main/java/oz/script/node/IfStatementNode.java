/*
 * ParseNode subtype without members; construction relays the parser and beginning line.
 */
package oz.script.node;

public class IfStatementNode extends ParseNode {
	public IfStatementNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}
}
