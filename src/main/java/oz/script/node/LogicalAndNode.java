/*
 * No fields or methods of its own; the constructor forwards the parser and line.
 */
package oz.script.node;

public class LogicalAndNode extends ParseNode {

  public LogicalAndNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
