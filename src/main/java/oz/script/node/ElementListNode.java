/*
 * No fields or methods of its own; the parser and line pass through to ParseNode.
 */
package oz.script.node;

public class ElementListNode extends ParseNode {
  public ElementListNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
