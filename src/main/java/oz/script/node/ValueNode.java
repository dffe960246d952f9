/*
 * ParseNode subtype holding value, type, label, text, a flag, public data and a count starting at
 * 0; the parser-less constructor calls ParseNode(int).
 */
package oz.script.node;

public class ValueNode extends ParseNode {
	String value;
	String type;
	String label;
	String text;
	boolean flag;
	public Object data;

	public ValueNode(int beginLine) {
		super(beginLine);
		flag = false;
	}

	public ValueNode(ScriptParser parent, int beginLine) {
		super(parent, beginLine);
	}
	public int count = 0;
}
