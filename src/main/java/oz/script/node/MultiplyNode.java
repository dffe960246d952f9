/*
 * ParseNode subtype with nothing added; the parser and starting line pass through.
 */
package oz.script.node;

public class MultiplyNode extends ParseNode {

  public MultiplyNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
