/*
 * Public name plus a ScriptTarget that each instance creates for itself at construction.
 */
package oz.script.node;

public class VariableBindingNode extends ParseNode{
  ScriptTarget target = new ScriptTarget();
  public String name;
  public VariableBindingNode(ScriptParser parent, int beginLine){
    super(parent,beginLine);
  }
}
