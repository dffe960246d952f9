/*
 * Adds no members to ParseNode; the constructor hands over the parser and starting line.
 */
package oz.script.node;

public class CommaExpressionNode extends ParseNode {
  public CommaExpressionNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
