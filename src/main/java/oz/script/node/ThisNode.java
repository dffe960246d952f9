/*
 * Empty ParseNode subtype; the parser and beginning line are handed to super.
 */
package oz.script.node;

public class ThisNode extends ParseNode {
  public ThisNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
