/*
 * Empty ParseNode subtype; construction relays the parser and starting line unchanged.
 */
package oz.script.node;

public class NumberLiteralNode extends ParseNode {
  public NumberLiteralNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
