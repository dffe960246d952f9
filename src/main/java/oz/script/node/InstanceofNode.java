/*
 * Empty ParseNode subtype whose constructor passes on the parser and line.
 */
package oz.script.node;

public class InstanceofNode extends ParseNode {
  public InstanceofNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
