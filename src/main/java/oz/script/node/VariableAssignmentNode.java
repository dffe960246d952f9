/*
 * Holds name and value strings plus its own ScriptTarget, created fresh for every instance.
 */
package oz.script.node;

public class VariableAssignmentNode extends ParseNode{
  String name;
  String value;
  ScriptTarget target = new ScriptTarget();
  public VariableAssignmentNode(ScriptParser parent, int beginLine){
    super(parent,beginLine);
  }
}
