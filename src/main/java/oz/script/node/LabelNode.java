/*
 * Adds a package-private name string, null until set, to ParseNode.
 */
package oz.script.node;

public class LabelNode extends ParseNode {
	String name;
	public LabelNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}
}
