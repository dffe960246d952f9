/*
 * Plain ParseNode subtype; the constructor forwards the parser and starting line.
 */
package oz.script.node;

public class PostDecrementNode extends ParseNode {
  public PostDecrementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
