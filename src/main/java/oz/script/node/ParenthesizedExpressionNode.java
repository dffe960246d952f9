/*
 * No fields or methods of its own; the parser and beginning line go to super.
 */
package oz.script.node;

public class ParenthesizedExpressionNode extends ParseNode {
  public ParenthesizedExpressionNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }


}
