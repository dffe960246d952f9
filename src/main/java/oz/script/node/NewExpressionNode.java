/*
 * Adds nothing to ParseNode; the constructor forwards the parser and beginning line.
 */
package oz.script.node;

public class NewExpressionNode extends ParseNode {
  public NewExpressionNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
