/*
 * Pushes a new Boolean true onto the operand stack each time it executes.
 */
package oz.script.builtin;

public class TrueLiteral extends Expression {
	public TrueLiteral(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() {
		parser.stack.push(new Boolean(true));
	}
}
