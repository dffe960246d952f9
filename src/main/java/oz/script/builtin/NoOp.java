/*
 * Runs no child and leaves the parser stack untouched, so it produces no value for a caller to
 * pop.
 */
package oz.script.builtin;

/**
 * No operation
 */
public class NoOp extends Expression {
    public NoOp(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        // Do nothing :)
    }
}
