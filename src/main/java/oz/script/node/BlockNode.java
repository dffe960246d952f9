package oz.script.node;

public class BlockNode extends ParseNode{	
	public BlockNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);		
	}	
}
