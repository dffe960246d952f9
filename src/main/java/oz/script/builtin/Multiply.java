/*
 * Evaluates two children and pushes the product of the left operand (obj2) and the right operand
 * (obj1). The result is an Integer unless either side is a Double, in which case it is a Double. A
 * Boolean acts as 1 or 0 against a number. Two Booleans, any String or any other type raises a
 * ScriptException.
 */
package oz.script.builtin;

public class Multiply extends Expression {
    public Multiply(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        // Child 1 was pushed last, so it is popped first: obj1 is the right operand and obj2 the
        // left.
        Object obj1 = parser.stack.pop();
        Object obj2 = parser.stack.pop();

        if (obj2 instanceof Integer) {
            if (obj1 instanceof Integer) {
                // This is plain int multiplication, so an overflowing product wraps around instead
                // of failing: 65536 * 65536 pushes 0.
                parser.stack.push(new Integer(((Integer) obj2).intValue() * ((Integer) obj1).intValue()));
            } else if (obj1 instanceof Double) {
                // A mix of Integer and Double is computed in double, so 3 * 1.5 pushes Double 4.5.
                parser.stack.push(new Double(((Integer) obj2).doubleValue() * ((Double) obj1).doubleValue()));
            } else if (obj1 instanceof Boolean) {
                // 4 * true pushes Integer 4, and 4 * false pushes Integer 0.
                parser.stack.push(new Integer(((Integer) obj2).intValue() * ((((Boolean) obj1).booleanValue()) ? 1 : 0)));
            } else if (obj1 instanceof String) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":mutiplication with string! ",
                        obj1, " * ", obj2);
            } else {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":multiplication with unsupported type: ",
                        obj1, " * ", obj2);
            }
        } else if (obj2 instanceof Double) {
            if (obj1 instanceof Integer) {
                parser.stack.push(new Double(((Double) obj2).doubleValue() * ((Integer) obj1).doubleValue()));
            } else if (obj1 instanceof Double) {
                parser.stack.push(new Double(((Double) obj2).doubleValue() * ((Double) obj1).doubleValue()));
            } else if (obj1 instanceof Boolean) {
                // A Boolean against a Double keeps the Double type, so 2.5 * true pushes 2.5 and
                // 2.5 * false pushes 0.0.
                parser.stack.push(new Double(((Double) obj2).doubleValue() * ((((Boolean) obj1).booleanValue()) ? 1D : 0D)));
            } else if (obj1 instanceof String) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":multiplication with string! ",
                        obj1, " * ", obj2);
            } else {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":multiplication with unsupported type: ",
                        obj1, " * ", obj2);
            }
        } else if (obj2 instanceof Boolean) {
            if (obj1 instanceof Integer) {
                parser.stack.push(new Integer(((((Boolean) obj2).booleanValue()) ? 1 : 0) * ((Integer) obj1).intValue()));
            } else if (obj1 instanceof Double) {
                parser.stack.push(new Double(((((Boolean) obj2).booleanValue()) ? 1D : 0D) * ((Double) obj1).doubleValue()));
            } else if (obj1 instanceof Boolean) {
                // true * true is rejected here rather than treated as 1 * 1.
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":multiplication between boolean type: ",
                        obj1, " * ", obj2);
            } else if (obj1 instanceof String) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":multiplication with string type: ",
                        obj1, " * ", obj2);
            } else {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":multiplication with unsupported type: ",
                        obj1, " * ", obj2);
            }
        } else if (obj2 instanceof String) {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":mutiplication with string type: ",
                    obj2, " * ", obj1);
        } else {
            // Covers any left operand outside Integer, Double, Boolean and String, such as the
            // NullValue that a null literal pushes.
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":multiplication with unsupported type: ",
                    obj2, " * ", obj1);
        }
    }
}
