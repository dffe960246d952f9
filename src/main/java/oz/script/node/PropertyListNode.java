/*
 * Plain ParseNode subtype; the constructor relays the parser and starting line.
 */
package oz.script.node;

public class PropertyListNode extends ParseNode {
  public PropertyListNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
