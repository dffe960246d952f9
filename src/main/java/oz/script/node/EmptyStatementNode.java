/*
 * ParseNode subtype without members; the constructor hands the parser and line to super.
 */
package oz.script.node;

public class EmptyStatementNode extends ParseNode{	
	public EmptyStatementNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);		
	}	
}
