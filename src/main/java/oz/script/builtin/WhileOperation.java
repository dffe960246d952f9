/*
 * Runs child 0 as the condition and pops its value, then runs child 1 as the body and repeats
 * while that value is true; a condition that is not a Boolean throws a ScriptException.
 */
package oz.script.builtin;

public class WhileOperation extends Expression {

	public WhileOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() throws ScriptException {
		while (true) {
			getChild(0).execute();
			Object ret = parser.stack.pop();
			if (ret instanceof Boolean) {
				if (((Boolean)ret).booleanValue())
					getChild(1).execute();
				else
					break;
			} else {
				throw new ScriptException(line, column, 2, parser.sourceName + ":whlie(expr) -> 'expr' must be boolean type");
			}
		}
	}
}
