/*
 * ParseNode subtype with no additions; the parser and starting line go to super.
 */
package oz.script.node;

public class TryStatementNode extends ParseNode {

  public TryStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
