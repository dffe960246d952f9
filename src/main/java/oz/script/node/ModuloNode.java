/*
 * No members beyond ParseNode; the constructor relays the parser and beginning line.
 */
package oz.script.node;

public class ModuloNode extends ParseNode {
  public ModuloNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
