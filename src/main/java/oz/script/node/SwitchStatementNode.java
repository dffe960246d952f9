/*
 * Plain ParseNode subtype; construction relays the parser and starting line unchanged.
 */
package oz.script.node;

public class SwitchStatementNode extends ParseNode {
  public SwitchStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
