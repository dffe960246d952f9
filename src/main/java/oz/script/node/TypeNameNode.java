/*
 * Adds a public name string, null until assigned, to ParseNode.
 */
package oz.script.node;

public class TypeNameNode extends ParseNode {
  public String name;
  public TypeNameNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
