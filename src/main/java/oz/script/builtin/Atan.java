/*
 * Evaluates its one child, pops the result from the shared parser stack and pushes its arc tangent
 * as a Double, so atan(1) yields about 0.785. An Integer is widened to double first; any other
 * type raises a ScriptException.
 */
package oz.script.builtin;

public class Atan extends Expression {
    public Atan(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Double) {
            parser.stack.push(new Double(Math.atan(((Double) obj).doubleValue())));
            return;
        } else if (obj instanceof Integer) {
            parser.stack.push(new Double(Math.atan(((Integer) obj).doubleValue())));
            return;
        }
        // Reached for anything other than Double or Integer, including a null popped value, since
        // instanceof is false for null.
        throw new ScriptException(line, column, 2,
                parser.sourceName + ":atan: arguments type must be double or int",
                obj, null,
                null);
    }
}
