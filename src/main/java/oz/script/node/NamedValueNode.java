/*
 * ValueNode plus a package-private name, offering both ValueNode constructors, with and without a
 * parser.
 */
package oz.script.node;

public class NamedValueNode extends ValueNode {
	String name;
	public NamedValueNode(int beginLine) {
		super(beginLine);
	}

	public NamedValueNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}

}
