/*
 * Adds a public int index to ParseNode, initialised to -1 rather than Java's default of zero.
 */
package oz.script.node;

public class ArrayIndexNode extends ParseNode {

	public ArrayIndexNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}

	public int index = -1;

}
