/*
 * No state beyond ParseNode; the parser and beginning line pass through unchanged.
 */
package oz.script.node;

public class StatementListNode extends ParseNode{	
	public StatementListNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);		
	}
}
