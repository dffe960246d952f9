/*
 * No state beyond ParseNode; the parser and beginning line are forwarded as given.
 */
package oz.script.node;

public class IncludeDirectiveNode extends ParseNode{
	public IncludeDirectiveNode(ScriptParser parent, int beginLine){
		super(parent,beginLine);
	}

}
