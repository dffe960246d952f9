/*
 * Runs each child in order, popping its value and printing it to standard output with no
 * separators; the last child's value ends the line.
 */
package oz.script.builtin;

public class PrintOperation extends Expression implements Evaluable {
	public PrintOperation(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() throws ScriptException {
		Object obj = null;
		int i = 0;
		for (; i < children.length -1; ++i) {
			getChild(i).execute();
			obj = parser.stack.pop();
			System.out.print(obj);
		}
		getChild(i).execute();
		obj = parser.stack.pop();
		System.out.println(obj);
	}
}
