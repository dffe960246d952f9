/*
 * Evaluates every child from left to right and pushes the largest value; at least two arguments
 * are required. The type of the first argument decides the type of the running maximum and of the
 * result. An Integer first argument gives an Integer result and a Double first argument gives a
 * Double result. Each later argument is popped right after its child runs, so only one argument
 * sits on the stack at a time.
 */
package oz.script.builtin;

public class Max extends Expression {
    public Max(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        // Checked before any child runs, so max(x) with a single argument fails without evaluating
        // x.
        if (children.length < 2) {
            throw new ScriptException(line, column, 2,
                    parser.sourceName
                            + ":max: too small arguments.");
        }
        getChild(0).execute();
        Object obj = parser.stack.pop();
        if (obj instanceof Integer) {
            int max = ((Integer) obj).intValue();
            for (int i = 1; i < children.length; i++) {
                getChild(i).execute();
                obj = parser.stack.pop();
                if (obj instanceof Integer) {
                    if (max < ((Integer) obj).intValue()) {
                        max = ((Integer) obj).intValue();
                    }
                } else if (obj instanceof Double) {
                    // A Double argument is truncated toward zero before it is compared and stored,
                    // so max(1, 2.7) pushes Integer 2.
                    if (max < ((Double) obj).intValue()) {
                        max = ((Double) obj).intValue();
                    }
                } else {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":max: arguments type must be int or double");
                }
            }
            parser.stack.push(new Integer(max));
        } else if (obj instanceof Double) {
            double max = ((Double) obj).doubleValue();
            for (int i = 1; i < children.length; i++) {
                getChild(i).execute();
                obj = parser.stack.pop();
                if (obj instanceof Integer) {
                    // An Integer argument is widened here, so max(1.5, 3) pushes Double 3.0.
                    if (max < ((Integer) obj).doubleValue()) {
                        max = ((Integer) obj).doubleValue();
                    }
                } else if (obj instanceof Double) {
                    if (max < ((Double) obj).doubleValue()) {
                        max = ((Double) obj).doubleValue();
                    }
                } else {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":max: arguments type must be int or double");
                }
            }
            parser.stack.push(new Double(max));
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":max: arguments type must be int or double");
        }
    }
}
