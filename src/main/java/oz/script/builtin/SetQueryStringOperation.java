/*
 * Runs its child and stores the popped value as the parser's query string, which Query.getText
 * returns; a value that is not a String throws a ScriptException.
 */
package oz.script.builtin;

public class SetQueryStringOperation extends Expression {

	public SetQueryStringOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() throws ScriptException {
		getChild(0).execute();
		Object val = parser.stack.pop();
		if (val instanceof String) {
			parser.queryString = (String) val;
		} else {
			throw new ScriptException(line, column, 2, parser.sourceName + ":setQueryString: argument must be string.");
		}
	}
}
