/*
 * Plain ParseNode subtype; construction passes the parser and beginning line unchanged.
 */
package oz.script.node;

public class LogicalNotNode extends ParseNode {
  public LogicalNotNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
