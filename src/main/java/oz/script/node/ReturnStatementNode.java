/*
 * Adds nothing to ParseNode; the constructor passes the parser and beginning line to super.
 */
package oz.script.node;

public class ReturnStatementNode extends ParseNode {

  public ReturnStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
