/*
 * Pushes the byte length of its string argument as encoded by getBytes() with the platform default
 * charset, so non-ASCII text can count more than its character length. A non-string argument
 * raises a ScriptException.
 */
package oz.script.builtin;

public class StrByteLength extends Expression {

    public StrByteLength(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        Object arg = parser.stack.pop();

        if (arg instanceof String) {

            parser.stack.push(new Integer(((String)arg).getBytes().length));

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
