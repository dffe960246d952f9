/*
 * Pushes its preset double value onto the parser stack as a Double.
 */
package oz.script.builtin;

public class DoubleLiteral extends Expression {
	public DoubleLiteral(Environment2 env, int i_) {
		super(env, i_);
	}
	
	double value;
	
	@Override
	public void execute() {
		parser.stack.push(new Double(value));
	}
}
