/*
 * ParseNode subtype carrying only a public name string, null until set.
 */
package oz.script.node;

public class FunctionNameNode extends ParseNode{
	public String name;
	public FunctionNameNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}
}
