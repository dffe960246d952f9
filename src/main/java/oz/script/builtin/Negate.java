/*
 * Evaluates one child and pushes its arithmetic negation with the type kept: an Integer stays an
 * Integer and a Double stays a Double. Any other value raises a ScriptException.
 */
package oz.script.builtin;

/**
 * Negate is unary minus "-" operator ..
 */
public class Negate extends Expression {
    public Negate(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object o = parser.stack.pop();

        if (o instanceof Integer) {
            // Int negation wraps for the smallest int, so -(-2147483648) pushes -2147483648 again.
            parser.stack.push(new Integer(-((Integer) o).intValue()));
        } else if (o instanceof Double) {
            parser.stack.push(new Double(-((Double) o).doubleValue()));
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":operand must be one of integer or double for unary operator '-': ",
                    null, " - ", o);
        }
    }
}
