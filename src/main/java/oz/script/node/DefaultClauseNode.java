/*
 * No members beyond ParseNode; the constructor forwards the parser and starting line.
 */
package oz.script.node;

public class DefaultClauseNode extends ParseNode {

  public DefaultClauseNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
