/*
 * Evaluates one child and pushes Math.cos of it, in radians, as a Double, so cos(0.0) yields 1.0.
 * Only a Double is accepted: an Integer argument raises a ScriptException.
 */
package oz.script.builtin;

public class Cos extends Expression {
    public Cos(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Double) {
            parser.stack.push(new Double(Math.cos(((Double) obj).doubleValue())));
            return;
        }
        throw new ScriptException(line, column, 2,
                parser.sourceName + ":cos: argument type must be float",
                obj, null,
                null);
    }
}
