/*
 * Builtin that replaces one character of a string and pushes the new string; the original String
 * object is left as it was. It runs three argument nodes (string, index, replacement), pops them
 * in reverse order and checks each type, throwing a ScriptException on a mismatch.
 */
package oz.script.builtin;

public class SetChar extends Expression {

    public SetChar(Environment2 env, int arguments) {
        super(env, arguments);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();
        getChild(2).execute();

        // The last argument is on top, so the pops go replacement, index, string.
        Object c = parser.stack.pop();
        Object idx = parser.stack.pop();
        Object str = parser.stack.pop();

        if (str instanceof String) {
            if (idx instanceof Integer) {
                if (c instanceof String) {
                    int len = ((Integer)idx).intValue();
                    char[] buf = ((String)str).toCharArray();
                    // Only the first char of c is used, so setchar("abc", 1, "xy") gives "axc".
                    // The index must be within 0..length-1 and c must be non-empty, otherwise an
                    // array index exception escapes.
                    buf[len] = ((String)c).toCharArray()[0];

                    parser.stack.push(new String(buf));
                } else {
                    throw new ScriptException(
                            this.line,
                            column,
                            2,
                            parser.sourceName + ":setchar: third argument must be string",
                            c,
                            null,
                            null
                    );
                }
            } else {
                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":setchar: second argument must be integer",
                        idx,
                        null,
                        null
                );
            }
        } else {
            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":setchar: first argument must be string",
                    str,
                    null,
                    null
            );
        }
    }
}
