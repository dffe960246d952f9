/*
 * Adds a single public name string, null until assigned, to ParseNode.
 */
package oz.script.node;

public class ParameterNameNode extends ParseNode {
  public String name;
  public ParameterNameNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
