/*
 * Adds nothing to ParseNode; construction passes the parser and beginning line unchanged.
 */
package oz.script.node;

public class WithStatementNode extends ParseNode {
  public WithStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
