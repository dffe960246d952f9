/*
 * Empty ParseNode subtype; the parser and starting line are handed to super.
 */
package oz.script.node;

public class FunctionExpressionNode extends ParseNode {
  public FunctionExpressionNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
