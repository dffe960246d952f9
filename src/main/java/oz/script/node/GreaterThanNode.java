/*
 * Adds nothing to ParseNode; the parser and line pass through unchanged.
 */
package oz.script.node;

public class GreaterThanNode extends ParseNode {

  public GreaterThanNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
