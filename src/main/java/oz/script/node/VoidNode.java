/*
 * No members beyond ParseNode; the constructor relays the parser and beginning line.
 */
package oz.script.node;

public class VoidNode extends ParseNode {
  public VoidNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
