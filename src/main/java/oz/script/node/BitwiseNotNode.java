/*
 * Adds no members to ParseNode; construction passes the parser and beginning line through
 * unchanged.
 */
package oz.script.node;

public class BitwiseNotNode extends ParseNode {
  public BitwiseNotNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
