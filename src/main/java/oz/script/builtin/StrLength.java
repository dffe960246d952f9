/*
 * Pushes the length of its string argument counted in UTF-16 chars, as String.length gives it, so
 * a surrogate pair counts as two; a non-string argument raises a ScriptException.
 */
package oz.script.builtin;

public class StrLength extends Expression {

    public StrLength(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        Object arg = parser.stack.pop();

        if (arg instanceof String) {

            parser.stack.push(new Integer(((String)arg).length()));

        } else {

            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strlen: argument must be string: ",
                    arg,
                    null,
                    null
            );
        }
    }
}
