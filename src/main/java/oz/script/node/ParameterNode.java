/*
 * Adds public name and value strings, both explicitly initialised to null.
 */
package oz.script.node;

public class ParameterNode extends ParseNode {

  public ParameterNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

  public String name=null;  
  public String value=null;  
}
