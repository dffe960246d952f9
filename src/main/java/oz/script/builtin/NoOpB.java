/*
 * Script node whose execute does nothing, evaluating no children and leaving the stack untouched.
 */
package oz.script.builtin;

public class NoOpB extends Expression {

    String first;
    String second;

    public NoOpB(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {}
}
