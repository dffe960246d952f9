/*
 * Plain ParseNode subtype; the constructor forwards the parser and beginning line to super.
 */
package oz.script.node;

public class ExpressionNode extends ParseNode {

  public ExpressionNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
