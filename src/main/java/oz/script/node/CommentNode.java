/*
 * ParseNode subtype with nothing added; the parser and line are passed to super.
 */
package oz.script.node;

public class CommentNode extends ParseNode{
	public CommentNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}
}
