/*
 * Empty ParseNode subtype; the parser and line are handed straight to super.
 */
package oz.script.node;

public class LogicalOrNode extends ParseNode {

  public LogicalOrNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
