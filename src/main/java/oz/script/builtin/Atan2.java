/*
 * Evaluates two children in order, converts both popped values to double and pushes Math.atan2 of
 * them as a Double. Each operand must be an Integer or a Double, otherwise a ScriptException is
 * raised.
 */
package oz.script.builtin;

public class Atan2 extends Expression {
    public Atan2(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        getChild(1).execute();
        double d1;
        double d2;
        // Child 1 was pushed last, so o1 holds the second script argument and o2 the first. d1
        // therefore comes from the first argument and is passed as y to Math.atan2, so atan2(1, 0)
        // pushes about 1.5708.
        Object o1 = parser.stack.pop();
        Object o2 = parser.stack.pop();

        if (o2 instanceof Double) {
            d1 = ((Double) o2).doubleValue();
        } else if (o2 instanceof Integer) {
            d1 = ((Integer) o2).doubleValue();
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":atan2: arguments type must be double or int",
                    o2, ",", o1);
        }

        if (o1 instanceof Double) {
            d2 = ((Double) o1).doubleValue();
        } else if (o1 instanceof Integer) {
            d2 = ((Integer) o1).doubleValue();
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":atan2: arguments type must be double or int",
                    o2, ",", o1);
        }

        parser.stack.push(new Double(Math.atan2(d1, d2)));
    }
}
