/*
 * Holds a public name and a per-instance ScriptTarget created when the node is constructed.
 */
package oz.script.node;

public class VariableReferenceNode extends ParseNode {
  ScriptTarget target = new ScriptTarget();
  public String name;

  public VariableReferenceNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
