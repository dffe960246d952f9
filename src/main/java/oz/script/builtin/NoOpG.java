/*
 * Script node whose execute does nothing: no children run, stack unchanged.
 */
package oz.script.builtin;

public class NoOpG extends Expression {

    public NoOpG(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {}
}
