/*
 * Plain ParseNode subtype; the constructor passes the parser and beginning line to super.
 */
package oz.script.node;

public class DivideNode extends ParseNode {

  public DivideNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
