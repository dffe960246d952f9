/*
 * ParseNode subtype with no additions; its constructor relays the parser and line.
 */
package oz.script.node;

public class DeleteNode extends ParseNode {
  public DeleteNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
