/*
 * No fields or methods of its own; the parser and line pass through to ParseNode.
 */
package oz.script.node;

public class CaseClauseNode extends ParseNode {

  public CaseClauseNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
