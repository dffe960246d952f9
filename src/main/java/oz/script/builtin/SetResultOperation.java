package oz.script.builtin;

/**
 * Stores the evaluated argument as the script result; a null value is stored as is.
 */
public class SetResultOperation extends Expression {

	public SetResultOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
		Object result = parser.stack.pop();
		if (result instanceof NullValue) {
			//nothing to do.  operands stack is already clean.
		}
		parser.result = result;
	}
}
