/*
 * Empty ParseNode subtype; the constructor passes the parser and beginning line to super.
 */
package oz.script.node;

public class BitwiseOrNode extends ParseNode {

  public BitwiseOrNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
