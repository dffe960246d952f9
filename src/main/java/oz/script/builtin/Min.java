/*
 * Evaluates every child from left to right and pushes the smallest value; at least two arguments
 * are required. The type of the first argument decides the type of the running minimum and of the
 * result. An Integer first argument gives an Integer result and a Double first argument gives a
 * Double result. Each later argument is popped right after its child runs, so only one argument
 * sits on the stack at a time.
 */
package oz.script.builtin;

public class Min extends Expression {
    public Min(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        // Checked before any child runs, so min(x) with a single argument fails without evaluating
        // x.
        if (children.length < 2) {
            throw new ScriptException(line, column, 2,
                    parser.sourceName
                            + ":min: too small arguments.");
        }
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Integer) {
            int min = ((Integer) obj).intValue();
            for (int i = 1; i < children.length; i++) {
                getChild(i).execute();
                obj = parser.stack.pop();
                if (obj instanceof Integer) {
                    if (min > ((Integer) obj).intValue()) {
                        min = ((Integer) obj).intValue();
                    }
                } else if (obj instanceof Double) {
                    // A Double argument is truncated toward zero first, so min(5, 2.7) pushes
                    // Integer 2, while min(0, -0.5) keeps 0 because -0.5 truncates to 0.
                    if (min > ((Double) obj).intValue()) {
                        min = ((Double) obj).intValue();
                    }
                } else {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":min: arguments type must be int or double");
                }
            }
            parser.stack.push(new Integer(min));
        } else if (obj instanceof Double) {
            double min = ((Double) obj).doubleValue();
            for (int i = 1; i < children.length; i++) {
                getChild(i).execute();
                obj = parser.stack.pop();
                if (obj instanceof Integer) {
                    // An Integer argument is widened here, so min(4.5, 3) pushes Double 3.0.
                    if (min > ((Integer) obj).doubleValue()) {
                        min = ((Integer) obj).doubleValue();
                    }
                } else if (obj instanceof Double) {
                    if (min > ((Double) obj).doubleValue()) {
                        min = ((Double) obj).doubleValue();
                    }
                } else {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":min: arguments type must be int or double");
                }
            }
            parser.stack.push(new Double(min));
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":min: arguments type must be int or double");
        }
    }
}
