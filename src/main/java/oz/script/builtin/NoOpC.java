/*
 * Script node whose execute does nothing, evaluating no children and leaving the stack untouched.
 */
package oz.script.builtin;

public class NoOpC extends Expression {

    ClientBinding helper = new ClientBinding();



    public NoOpC(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {
    }
}
