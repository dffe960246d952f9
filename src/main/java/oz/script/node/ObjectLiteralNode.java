/*
 * ParseNode subtype without members; the constructor hands over the parser and line.
 */
package oz.script.node;

public class ObjectLiteralNode extends ParseNode {
  public ObjectLiteralNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
