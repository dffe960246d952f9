/*
 * Adds nothing to ParseNode; the constructor relays the parser and beginning line.
 */
package oz.script.node;

public class LessOrEqualNode extends ParseNode {

  public LessOrEqualNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
