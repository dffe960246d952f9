/*
 * Empty ParseNode subtype; the parser and beginning line go straight to super.
 */
package oz.script.node;

public class ContinueStatementNode extends ParseNode {

  public ContinueStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
