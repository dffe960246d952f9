/*
 * Script node whose execute does nothing: no children run, stack unchanged.
 */
package oz.script.builtin;

public class NoOpE extends Expression {

    public NoOpE(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {}
}
