/*
 * ParseNode subtype with nothing added; its constructor only forwards the parser and line.
 */
package oz.script.node;

public class BitwiseAndNode extends ParseNode {

  public BitwiseAndNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
