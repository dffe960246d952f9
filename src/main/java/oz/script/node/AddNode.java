/*
 * Plain ParseNode subtype with no members of its own; the constructor forwards the parser and
 * beginning line.
 */
package oz.script.node;

public class AddNode extends ParseNode {

  public AddNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
