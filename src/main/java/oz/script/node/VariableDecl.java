/*
 * Record of a declared variable's name, type name and default value text, with index starting at
 * -1.
 */
package oz.script.node;

public class VariableDecl {

  public String name;
  public String type;
  public String defaultValue;
  public int index;

  public VariableDecl(String nm, String t, String dv) {
    name = nm;
    type = t;
    defaultValue = dv;
    index = -1;
  }
}
