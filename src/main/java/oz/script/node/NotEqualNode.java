/*
 * Plain ParseNode subtype; its constructor only passes on the parser and line.
 */
package oz.script.node;

public class NotEqualNode extends ParseNode {
  public NotEqualNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
