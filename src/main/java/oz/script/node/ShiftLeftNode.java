/*
 * ParseNode subtype with nothing added; the constructor relays the parser and beginning line.
 */
package oz.script.node;

public class ShiftLeftNode extends ParseNode {

  public ShiftLeftNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
