/*
 * No state of its own; the parser and beginning line go straight to super.
 */
package oz.script.node;

public class NullLiteralNode extends ParseNode {
  public NullLiteralNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
