/*
 * Expression node whose execute does nothing and pushes no value.
 */
package oz.script.builtin;

public class NoOpOperation extends Expression {
	String name;
	String alias;

	public NoOpOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() throws ScriptException {
	}

}
