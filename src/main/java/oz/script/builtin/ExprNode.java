/*
 * Contract for tree nodes: scope entry and exit hooks, child attachment and execution.
 */
package oz.script.builtin;

public interface ExprNode {
	void enterScope();
	void exitScope();
	void attach(ExprNode expr);
	void attachRepeated(ExprNode expr, int i);
	void execute() throws ScriptException;
}
