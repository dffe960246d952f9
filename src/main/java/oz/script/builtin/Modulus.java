/*
 * Evaluates two children and pushes left % right as an Integer, whatever the operand types. A
 * Double is truncated with intValue and a Boolean counts as 1 or 0 before Java's int remainder is
 * taken. A String, two Booleans or any other type raises a ScriptException, and an integer
 * division by zero is turned into a ScriptException too.
 */
package oz.script.builtin;

public class Modulus extends Expression {
    public Modulus(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        // Child 1 was pushed last, so obj1 is the right operand (the divisor) and obj2 is the left
        // operand.
        Object obj1 = parser.stack.pop();
        Object obj2 = parser.stack.pop();

        try {
            if (obj2 instanceof Integer) {
                if (obj1 instanceof Integer) {
                    parser.stack.push(new Integer(((Integer) obj2).intValue() % ((Integer) obj1).intValue()));
                    return;
                } else if (obj1 instanceof Double) {
                    // The divisor is truncated as well, so 7 % 2.9 computes 7 % 2 and pushes
                    // Integer 1.
                    parser.stack.push(new Integer(((Integer) obj2).intValue() % ((Double) obj1).intValue()));
                    return;
                } else if (obj1 instanceof Boolean) {
                    // A false divisor becomes 0, so the remainder throws ArithmeticException,
                    // which is caught below.
                    parser.stack.push(new Integer(((Integer) obj2).intValue() % ((((Boolean) obj1).booleanValue()) ? 1 : 0)));
                    return;
                } else if (obj1 instanceof String) {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":modulus with string! ",
                            obj1, " % ", obj2);
                }
            } else if (obj2 instanceof Double) {
                if (obj1 instanceof Integer) {
                    // Both sides are truncated here, so 7.9 % 3 computes 7 % 3 and pushes Integer
                    // 1.
                    parser.stack.push(new Integer(((Double) obj2).intValue() % ((Integer) obj1).intValue()));
                    return;
                } else if (obj1 instanceof Double) {
                    parser.stack.push(new Integer(((Double) obj2).intValue() % ((Double) obj1).intValue()));
                    return;
                } else if (obj1 instanceof Boolean) {
                    parser.stack.push(new Integer(((Double) obj2).intValue() % ((((Boolean) obj1).booleanValue()) ? 1 : 0)));
                    return;
                } else if (obj1 instanceof String) {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":modulus with string! ",
                            obj1, " % ", obj2);
                }
            } else if (obj2 instanceof Boolean) {
                if (obj1 instanceof Integer) {
                    // true % 3 computes 1 % 3 and pushes Integer 1. An int remainder takes the
                    // sign of the left operand, so true % -3 is also 1.
                    parser.stack.push(new Integer(((((Boolean) obj2).booleanValue()) ? 1 : 0) % ((Integer) obj1).intValue()));
                    return;
                } else if (obj1 instanceof Double) {
                    parser.stack.push(new Integer(((((Boolean) obj2).booleanValue()) ? 1 : 0) % ((Double) obj1).intValue()));
                    return;
                } else if (obj1 instanceof Boolean) {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":modulus between boolean type: ",
                            obj1, " % ", obj2);
                } else if (obj1 instanceof String) {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":modulus with string type: ",
                            obj1, " % ", obj2);
                }
            } else if (obj2 instanceof String) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":modulus with string type: ",
                        obj2, " % ", obj1);
            }
            // Reached when no branch above returned or threw, for example when the right operand
            // is not an Integer, Double, Boolean or String, or when the left operand has an
            // unlisted type.
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":modulus invalid type: ",
                    obj2, " % ", obj1);

        } catch (ArithmeticException e) {
            // Only int % 0 gets here. That comes from a zero divisor, a false divisor, or one
            // truncated to zero such as 0.5. The message shows the right operand.
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":devidend " + obj1.toString() + " smaller than 1");
        }
    }
}
