/*
 * No state beyond ParseNode; the constructor just relays the parser and starting line.
 */
package oz.script.node;

public class BitwiseXorNode extends ParseNode {

  public BitwiseXorNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
