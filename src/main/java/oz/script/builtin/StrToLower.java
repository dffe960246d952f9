/*
 * Pushes its string argument converted with toLowerCase(), which uses the JVM default locale, so
 * results for some letters depend on that locale. A non-string argument raises a ScriptException.
 */
package oz.script.builtin;

public class StrToLower extends Expression {

    public StrToLower(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        Object arg = parser.stack.pop();

        if (arg instanceof String) {

            parser.stack.push(new String(((String)arg).toLowerCase()));

        } else {

            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strlower: argument must be string: ",
                    arg,
                    null,
                    null
            );
        }
    }
}
