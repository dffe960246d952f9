/*
 * Pushes the Boolean false onto the parser stack each time it runs.
 */
package oz.script.builtin;

public class FalseLiteral extends Expression {
	public FalseLiteral(Environment2 env, int i_) {
		super(env, i_);
	}
	
	@Override
	public void execute() {
		parser.stack.push(new Boolean(false));
	}
}
