/*
 * Pushes its string argument with leading and trailing chars at or below U+0020 removed, which
 * covers spaces, tabs and line breaks; interior whitespace stays. A non-string argument raises a
 * ScriptException.
 */
package oz.script.builtin;

public class StrTrim extends Expression {

    public StrTrim(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        Object arg = parser.stack.pop();

        if (arg instanceof String) {

            parser.stack.push(new String(((String)arg).trim()));

        } else {

            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strtrim: argument must be string: ",
                    arg,
                    null,
                    null
            );
        }
    }
}
