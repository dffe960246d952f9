/*
 * Adds nothing to ParseNode; the constructor forwards the parser and beginning line unchanged.
 */
package oz.script.node;

public class BooleanLiteralNode extends ParseNode {
  public BooleanLiteralNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
