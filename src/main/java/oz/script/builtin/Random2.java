/*
 * Evaluates one child as a numeric bound and pushes bound times Math.random() as a Double, so
 * random(100) lies in [0, 100). An Integer bound is widened first. A negative bound gives a value
 * between the bound and zero, and a bound of 0 gives 0.0.
 */
package oz.script.builtin;

public class Random2 extends Expression { //  random(100)
    public Random2(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {

        getChild(0).execute();
        Object obj = parser.stack.pop();
        double dbl = 0.0;
        if (obj instanceof Integer) {
            dbl = ((Integer) obj).doubleValue();
        } else if (obj instanceof Double) {
            dbl = ((Double) obj).doubleValue();
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":random: arguments type must be double or int",
                    obj, null,
                    null);
        }
        parser.stack.push(new Double(dbl * Math.random()));
    }
}
