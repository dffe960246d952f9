/*
 * ParseNode subtype whose only addition is a public index that starts at -1 until it is assigned.
 */
package oz.script.node;

public class ArgumentIndexNode extends ParseNode {

  public ArgumentIndexNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

  public int index = -1;
}
