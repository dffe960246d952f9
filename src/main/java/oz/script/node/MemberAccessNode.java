/*
 * Adds a public name string, null until assigned, on top of ParseNode.
 */
package oz.script.node;

public class MemberAccessNode extends ParseNode {
	public MemberAccessNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}
	public String name;
}
