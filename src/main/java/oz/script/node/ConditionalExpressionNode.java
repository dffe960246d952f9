/*
 * Adds nothing to ParseNode; the constructor only passes on the parser and starting line.
 */
package oz.script.node;

public class ConditionalExpressionNode extends ParseNode {

  public ConditionalExpressionNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
