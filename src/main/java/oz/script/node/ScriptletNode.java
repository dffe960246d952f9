/*
 * Adds a package-private name and implements ScriptParserConstants, inheriting its constants.
 */
package oz.script.node;

public class ScriptletNode extends ParseNode implements ScriptParserConstants{
  String name;

  public ScriptletNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }

}
