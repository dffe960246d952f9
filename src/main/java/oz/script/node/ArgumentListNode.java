/*
 * Adds a package-private int count, zero unless set, to ParseNode; the constructor only forwards
 * its arguments.
 */
package oz.script.node;

public class ArgumentListNode extends ParseNode {
  int count;

  public ArgumentListNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
