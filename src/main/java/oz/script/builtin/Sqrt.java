/*
 * Evaluates one child and pushes its square root as a Double, widening an Integer first, so
 * sqrt(100) yields 10.0.
 */
package oz.script.builtin;

public class Sqrt extends Expression { //  sqrt(100)
    public Sqrt(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {

        getChild(0).execute();
        Object obj = parser.stack.pop();
        // A negative argument gives NaN from Math.sqrt rather than an error, so sqrt(-4.0) pushes
        // NaN.
        if (obj instanceof Double) {
            parser.stack.push(new Double(Math.sqrt(((Double) obj).doubleValue())));
        } else if (obj instanceof Integer) {
            parser.stack.push(new Double(Math.sqrt(((Integer) obj).doubleValue())));
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":sqrt: argument type must be float",
                    obj, null,
                    null);
        }
    }
}
