/*
 * Evaluates one child and pushes e raised to it as a Double, so exp(1.0) yields about 2.718. Only
 * a Double is accepted: an Integer argument raises a ScriptException.
 */
package oz.script.builtin;

public class Exp extends Expression {
    public Exp(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Double) {
            parser.stack.push(new Double(Math.exp(((Double) obj).doubleValue())));
            return;
        }
        throw new ScriptException(line, column, 2,
                parser.sourceName + ":exp: argument type must be float",
                obj, null,
                null);
    }
}
