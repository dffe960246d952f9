/*
 * Evaluates two children, widens both popped values to double and pushes Math.pow of the left
 * (base) to the right (exponent) as a Double, so 2 ^ 3 yields 8.0. Each operand must be an Integer
 * or a Double, otherwise a ScriptException is raised.
 */
package oz.script.builtin;

public class Pow extends Expression {
    public Pow(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        getChild(1).execute();
        double d1;
        double d2;
        // The exponent, pushed last by child 1, is popped first into o1, and the base follows in
        // o2.
        Object o1 = parser.stack.pop();
        Object o2 = parser.stack.pop();

        if (o2 instanceof Double) {
            d1 = ((Double) o2).doubleValue();
        } else if (o2 instanceof Integer) {
            d1 = ((Integer) o2).doubleValue();
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":pow: arguments type must be double or int",
                    o2, " ^ ", o1);
        }
        if (o1 instanceof Double) {
            d2 = ((Double) o1).doubleValue();
        } else if (o1 instanceof Integer) {
            d2 = ((Integer) o1).doubleValue();
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":pow: arguments type must be double or int",
                    o2, " ^ ", o1);
        }

        parser.stack.push(new Double(Math.pow(d1, d2)));
    }
}
