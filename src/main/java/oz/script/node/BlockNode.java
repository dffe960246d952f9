/*
 * ParseNode subtype with no members; the parser and beginning line go straight to super.
 */
package oz.script.node;

public class BlockNode extends ParseNode{	
	public BlockNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);		
	}	
}
