/*
 * Evaluates one child and pushes Math.ceil of it as a Double, so ceil(2.1) yields 3.0. Only a
 * Double is accepted: an Integer argument raises a ScriptException like any other type.
 */
package oz.script.builtin;

public class Ceil extends Expression {
    public Ceil(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Double) {
            parser.stack.push(new Double(Math.ceil(((Double) obj).doubleValue())));
            return;
        }
        throw new ScriptException(line, column, 2,
                parser.sourceName + ":ceil: argument type must be float",
                obj, null,
                null);
    }
}
