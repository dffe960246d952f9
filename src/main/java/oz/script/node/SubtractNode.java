/*
 * Adds nothing to ParseNode; the constructor forwards the parser and beginning line.
 */
package oz.script.node;

public class SubtractNode extends ParseNode {

  public SubtractNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
