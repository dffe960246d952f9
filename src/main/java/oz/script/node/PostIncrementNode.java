/*
 * Adds nothing to ParseNode; construction relays the parser and beginning line.
 */
package oz.script.node;

public class PostIncrementNode extends ParseNode {
  public PostIncrementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
