/*
 * Plain ParseNode subtype; the constructor forwards the parser and beginning line.
 */
package oz.script.node;

public class TypeofNode extends ParseNode {
  public TypeofNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
