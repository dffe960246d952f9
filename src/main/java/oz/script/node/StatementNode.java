/*
 * Empty ParseNode subtype; the constructor only forwards the parser and line.
 */
package oz.script.node;

public class StatementNode extends ParseNode{
	public StatementNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}

}
