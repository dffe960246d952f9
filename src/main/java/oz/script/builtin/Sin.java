/*
 * Evaluates one child and pushes Math.sin of it, in radians, as a Double, so sin(0.0) yields 0.0.
 * Only a Double is accepted: an Integer argument raises a ScriptException.
 */
package oz.script.builtin;

public class Sin extends Expression {
    public Sin(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object o = parser.stack.pop();
        if (o instanceof Double) {
            parser.stack.push(new Double(Math.sin(((Double) o).doubleValue())));
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":sin() must be have double argument",
                    o, null,
                    null);
        }
    }
}
