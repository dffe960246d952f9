/*
 * Plain ParseNode subtype; its constructor only relays the parser and starting line.
 */
package oz.script.node;

public class BreakStatementNode extends ParseNode {

  public BreakStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
