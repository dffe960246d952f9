/*
 * No fields or methods of its own; the constructor passes on the parser and line.
 */
package oz.script.node;

public class ThrowStatementNode extends ParseNode {

  public ThrowStatementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
