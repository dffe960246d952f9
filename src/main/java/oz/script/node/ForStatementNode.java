/*
 * ParseNode subtype with no additions; the parser and line go to super.
 */
package oz.script.node;

public class ForStatementNode extends ParseNode {
  public ForStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
