/*
 * ParseNode subtype with no additions; its constructor hands on the parser and line.
 */
package oz.script.node;

public class PreIncrementNode extends ParseNode {
  public PreIncrementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
