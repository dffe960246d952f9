/*
 * No fields or methods of its own; the constructor hands the parser and beginning line to
 * ParseNode.
 */
package oz.script.node;

public class ArrayLiteralNode extends ParseNode {
  public ArrayLiteralNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
