/*
 * No members of its own; the constructor forwards the parser and beginning line.
 */
package oz.script.node;

public class GreaterOrEqualNode extends ParseNode {

  public GreaterOrEqualNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }


}
