/*
 * Runs its first child and adds no behavior of its own.
 */
package oz.script.builtin;

public class EvaluateOperation extends Expression {

	public EvaluateOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
	}
}
