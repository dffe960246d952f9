/*
 * Adds no members to ParseNode but implements ScriptParserConstants, inheriting its constants.
 */
package oz.script.node;

public class TextBlockNode extends ParseNode implements ScriptParserConstants
{

  public TextBlockNode(ScriptParser parent, int beginLine)
  {
    super(parent, beginLine);
  }

}
