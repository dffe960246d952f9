/*
 * Plain ParseNode subtype; its constructor hands the parser and starting line to super.
 */
package oz.script.node;

public class ShiftRightNode extends ParseNode {

  public ShiftRightNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
