/*
 * Plain ParseNode subtype; construction relays the parser and beginning line unchanged.
 */
package oz.script.node;

public class ConditionNode extends ParseNode {
  public ConditionNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
