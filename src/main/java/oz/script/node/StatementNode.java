package oz.script.node;

public class StatementNode extends ParseNode{
	public StatementNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}

}
