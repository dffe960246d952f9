/*
 * Evaluates one child and pushes its natural logarithm as a Double. log(0.0) gives -Infinity and a
 * negative value gives NaN, with no error. Only a Double is accepted, never an Integer.
 */
package oz.script.builtin;

public class Log extends Expression {
    public Log(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Double) {
            parser.stack.push(new Double(Math.log(((Double) obj).doubleValue())));
            return;
        }
        throw new ScriptException(line, column, 2,
                parser.sourceName + ":log: argument type must be float",
                obj, null,
                null);
    }
}
