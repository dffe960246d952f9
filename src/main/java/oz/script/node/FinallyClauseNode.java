/*
 * Empty ParseNode subtype; its constructor relays the parser and beginning line unchanged.
 */
package oz.script.node;

public class FinallyClauseNode extends ParseNode {

  public FinallyClauseNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
