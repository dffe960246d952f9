/*
 * No fields or methods beyond ParseNode; the constructor passes on the parser and line.
 */
package oz.script.node;

public class FunctionBodyNode extends ParseNode {
  public FunctionBodyNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
