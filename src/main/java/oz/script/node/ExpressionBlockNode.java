/*
 * Adds no members to ParseNode but implements ScriptParserConstants, inheriting its constants.
 */
package oz.script.node;

public class ExpressionBlockNode extends ParseNode implements ScriptParserConstants {
    public ExpressionBlockNode(ScriptParser parent, int beginLine) {
        super(parent, beginLine);
    }



}
