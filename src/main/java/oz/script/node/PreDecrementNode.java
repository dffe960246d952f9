/*
 * Empty ParseNode subtype; the parser and line pass through to super unchanged.
 */
package oz.script.node;

public class PreDecrementNode extends ParseNode {
  public PreDecrementNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
