/*
 * Pushes a fresh NullValue, the marker that builtins such as NotEqual test for with instanceof.
 */
package oz.script.builtin;

public class NullLiteral extends Expression {
    public NullLiteral(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute() {
        parser.stack.push(new NullValue());
    }
}
