/*
 * ParseNode subtype with no additions; the parser and starting line go to super.
 */
package oz.script.node;

public class LessThanNode extends ParseNode {

  public LessThanNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
