/*
 * Empty ParseNode subtype whose constructor forwards the parser and beginning line to super.
 */
package oz.script.node;

public class CatchClauseNode extends ParseNode {

  public CatchClauseNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
