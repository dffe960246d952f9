package oz.script.node;

public class ScriptNode extends ParseNode {

  public ScriptNode(ScriptParser parent, int beginLine) {
    super(parent, beginLine);
  }
}
