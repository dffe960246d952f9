/*
 * Plain ParseNode subtype; the constructor only relays the parser and beginning line.
 */
package oz.script.node;

public class FunctionDeclarationNode extends ParseNode {
  public FunctionDeclarationNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
