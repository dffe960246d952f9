/*
 * Evaluates the left child and, only when it is false, the right child, then pushes the Boolean OR
 * of the two.
 */
package oz.script.builtin;

/**
 * Logical OR
 */
public class Or extends Expression {
    public Or(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();

        Object obj1 = parser.stack.pop();
        if (obj1 instanceof Boolean) {
            // A true left operand short-circuits the expression. Child 1 never runs, so its side
            // effects and type errors are skipped: true || 5 pushes true.
            if (((Boolean) obj1).booleanValue()) {
                // Don't care of next expression result ...
                parser.stack.push(new Boolean(true));
            } else {
                getChild(1).execute();
                Object obj2 = parser.stack.pop();
                if (obj2 instanceof Boolean) {
                    parser.stack.push(new Boolean(((Boolean) obj1).booleanValue() || ((Boolean) obj2).booleanValue()));
                } else {
                    throw new ScriptException(line, column, 2,
                            parser.sourceName + ":operand must be boolean type for '||': ",
                            obj1, " || ", obj2);
                }
            }
        } else {
            // A non-Boolean left operand fails before the right child runs, which is why the
            // message shows "..." in place of the right operand.
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":operand must be boolean type for '||': ",
                    obj1, " || ", "...");
        }
    }
}
