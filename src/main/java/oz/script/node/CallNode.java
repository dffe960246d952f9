/*
 * Parse node type whose one constructor passes the parser and id to ParseNode.
 */
package oz.script.node;

public class CallNode extends ParseNode{

    public CallNode(ScriptParser p, int id) {
	super(p, id);
    }

}
