/*
 * Adds a public name string, null until assigned, to ParseNode.
 */
package oz.script.node;

public class FunctionCallNode extends ParseNode {

	public FunctionCallNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}
	public String name;
}
