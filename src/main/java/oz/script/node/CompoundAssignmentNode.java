/*
 * No state of its own; the constructor forwards the parser and beginning line to ParseNode.
 */
package oz.script.node;

public class CompoundAssignmentNode extends ParseNode {
  public CompoundAssignmentNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
