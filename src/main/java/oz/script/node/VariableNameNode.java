/*
 * Adds a public name string, null until assigned, to ParseNode.
 */
package oz.script.node;

public class VariableNameNode extends ParseNode {
  public String name;
  public VariableNameNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
