/*
 * Empty ParseNode subtype; its constructor passes the parser and line through unchanged.
 */
package oz.script.node;

public class UnaryPlusNode extends ParseNode {
  public UnaryPlusNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
