package oz.script.node;

/**
 * Parse tree node built by ScriptParser p.
 */
public class ScriptNode extends ParseNode {

  public ScriptNode(ScriptParser p, int i) {
    super(p, i);
  }
}
