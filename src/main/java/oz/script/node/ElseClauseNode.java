/*
 * Empty ParseNode subtype whose constructor relays the parser and beginning line.
 */
package oz.script.node;

public class ElseClauseNode extends ParseNode {
	public ElseClauseNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}
}
