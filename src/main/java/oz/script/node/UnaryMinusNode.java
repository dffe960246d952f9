/*
 * Adds nothing to ParseNode; construction relays the parser and starting line.
 */
package oz.script.node;

public class UnaryMinusNode extends ParseNode {
  public UnaryMinusNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
