/*
 * Evaluates two children and pushes a Boolean that is true when the left value (obj2, from child
 * 0) differs from the right value (obj1, from child 1). Integers and Doubles compare numerically
 * with each other. Booleans compare only with Booleans, Strings with compareTo and Dates with
 * equals. A NullValue on either side is unequal to any other value and equal only to another
 * NullValue. A number paired with a Boolean or String raises a ScriptException. So does a Boolean,
 * String or Date paired with a different type.
 */
package oz.script.builtin;

import java.util.Date;

public class NotEqual extends Expression {
    public NotEqual(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        getChild(1).execute();

        // Child 1 was pushed last, so it is popped first into obj1.
        Object obj1 = parser.stack.pop();
        Object obj2 = parser.stack.pop();

        if (obj2 instanceof Integer) {
            if (obj1 instanceof Integer) {
                parser.stack.push(new Boolean(((Integer) obj2).intValue() != ((Integer) obj1).intValue()));
                return;
            } else if (obj1 instanceof Double) {
                // The int is widened to double before comparing, so 2 != 2.0 pushes false.
                parser.stack.push(new Boolean(((Integer) obj2).doubleValue() != ((Double) obj1).doubleValue()));
                return;
            } else if (obj1 instanceof Boolean) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":equality test between int and boolean: ",
                        obj1, " != ", obj2);
            } else if (obj1 instanceof String) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":equality test between int and string: ",
                        obj1, " != ", obj2);
            } else if (obj1 instanceof NullValue) {
                // A number never equals null, so the result is true without looking at its value.
                parser.stack.push(new Boolean(true));
                return;
            }
        } else if (obj2 instanceof Double) {
            if (obj1 instanceof Integer) {
                parser.stack.push(new Boolean(((Double) obj2).doubleValue() != ((Integer) obj1).doubleValue()));
                return;
            } else if (obj1 instanceof Double) {
                parser.stack.push(new Boolean(((Double) obj2).doubleValue() != ((Double) obj1).doubleValue()));
                return;
            } else if (obj1 instanceof Boolean) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":equality test between double and booean: ",
                        obj1, " != ", obj2);
            } else if (obj1 instanceof String) {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":equality test between double and string: ",
                        obj1, " != ", obj2);
            } else if (obj1 instanceof NullValue) {
                parser.stack.push(new Boolean(true));
                return;
            }
        } else if (obj2 instanceof Boolean) {
            if (obj1 instanceof Boolean) {
                parser.stack.push(new Boolean(((Boolean) obj2).booleanValue() != ((Boolean) obj1).booleanValue()));
                return;
            } else if (obj1 instanceof NullValue) {
                parser.stack.push(new Boolean(true));
                return;
            } else {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":equality test between boolean and non-boolean",
                        obj1, " != ", obj2);
            }
        } else if (obj2 instanceof String) {
            if (obj1 instanceof String) {
                // compareTo returns 0 only for identical character sequences, so "a" != "a" is
                // false and case matters: "a" != "A" is true.
                parser.stack.push(new Boolean(((String) obj2).compareTo((String) obj1) != 0));
                return;
            } else if (obj1 instanceof NullValue) {
                parser.stack.push(new Boolean(true));
                return;
            } else {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":equality test between string and non-string",
                        obj1, " != ", obj2);
            }
        } else if (obj2 instanceof Date) {
            if (obj1 instanceof Date) {
                // Date.equals compares the millisecond instants, so two distinct Date objects for
                // the same instant give false.
                parser.stack.push(new Boolean(!((Date) obj2).equals(obj1)));
                return;
            } else if (obj1 instanceof NullValue) {
                parser.stack.push(new Boolean(true));
                return;
            } else {
                throw new ScriptException(line, column, 2,
                        parser.sourceName + ":equality test is not allowed between Date and non-Date",
                        obj1, " != ", obj2);
            }
        } else if (obj2 instanceof NullValue) {
            // null != null is false; null against any other value, even one of an unlisted type,
            // is true.
            if (obj1 instanceof NullValue) {
                parser.stack.push(new Boolean(false));
                return;
            } else {
                parser.stack.push(new Boolean(true));
                return;
            }
        }
        // Reached for a left operand of an unlisted type. It is also reached when an Integer or
        // Double left operand meets a right operand that is not Integer, Double, Boolean, String
        // or NullValue, such as a Date.
        throw new ScriptException(line, column, 2,
                parser.sourceName + ":equality test invalid type:",
                obj2, " != ", obj1);
    }
}
