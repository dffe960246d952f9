/*
 * No state beyond ParseNode; the parser and beginning line are forwarded unchanged.
 */
package oz.script.node;

public class EqualNode extends ParseNode {
  public EqualNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
