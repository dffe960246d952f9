/*
 * Evaluates one child and pushes the inverse of a Boolean result. There is no numeric or null
 * coercion, so !0 or !null raises a ScriptException.
 */
package oz.script.builtin;

/**
 * Not operator "!"
 */
public class Not extends Expression {
    public Not(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj1 = parser.stack.pop();
        if (obj1 instanceof Boolean) {
            parser.stack.push(new Boolean(!((Boolean) obj1).booleanValue()));
        } else {
            throw new ScriptException(line, column, 2,
                    parser.sourceName + ":operand must be boolean type for '!': ",
                    null, " ! ", obj1);
        }
    }
}
