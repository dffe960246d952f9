/*
 * Evaluates one child and pushes Math.tan of it, in radians, as a Double, so tan(0.0) yields 0.0.
 * Any argument other than a Double, an Integer included, raises a ScriptException.
 */
package oz.script.builtin;

public class Tan extends Expression {
    public Tan(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object o = parser.stack.pop();
        if (o instanceof Double) {
            parser.stack.push(new Double(Math.tan(((Double) o).doubleValue())));
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":tan() must have double argument",
                    o, null,
                    null);
        }
    }
}
