/*
 * Adds a public name string, null until set, to ParseNode.
 */
package oz.script.node;

public class PropertyNameNode extends ParseNode{
  public PropertyNameNode(ScriptParser parent, int beginLine){
    super(parent,beginLine);
  }
  public String name;
}
