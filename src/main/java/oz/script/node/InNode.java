/*
 * Plain ParseNode subtype; the constructor hands the parser and starting line to super.
 */
package oz.script.node;

public class InNode extends ParseNode {
  public InNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
