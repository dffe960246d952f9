/*
 * Evaluates one child and pushes Math.floor of it as a Double, so floor(-2.5) yields -3.0. Only a
 * Double is accepted: an Integer argument raises a ScriptException.
 */
package oz.script.builtin;

public class Floor extends Expression {
    public Floor(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Double) {
            parser.stack.push(new Double(Math.floor(((Double) obj).doubleValue())));
            return;
        }
        throw new ScriptException(line, column, 2,
                parser.sourceName + ":floor: argument type must be float",
                obj, null,
                null);
    }
}
