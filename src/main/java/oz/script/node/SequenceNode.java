/*
 * No fields or methods of its own; the parser and line go straight to ParseNode.
 */
package oz.script.node;

public class SequenceNode extends ParseNode {
  public SequenceNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }


}
