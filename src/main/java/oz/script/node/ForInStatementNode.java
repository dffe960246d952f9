/*
 * Adds nothing to ParseNode; construction forwards the parser and starting line.
 */
package oz.script.node;

public class ForInStatementNode extends ParseNode {

  public ForInStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
