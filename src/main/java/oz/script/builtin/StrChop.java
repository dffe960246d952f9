/*
 * Builtin that removes characters from one end of a string: a positive count cuts from the end and
 * a negative count cuts from the start. The string and integer arguments are popped in reverse
 * order and type-checked, and a count larger than the string becomes a ScriptException.
 */
package oz.script.builtin;

public class StrChop extends Expression {

    public StrChop(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        // get arugments length
        Object len = parser.stack.pop();
        Object str = parser.stack.pop();

        if (str instanceof String) {
            if (len instanceof Integer) {
                char buf[] = ((String)str).toCharArray();
                try {
                    int len2 = ((Integer)len).intValue();

                    if (len2 > 0) {
                        // Keeps the first length-n chars, so "abcdef" with 2 gives "abcd".
                        parser.stack.push(new String(buf, 0, (buf.length - len2)));
                    } else {
                        // Skips the first -n chars, so "abcdef" with -2 gives "cdef"; a count of 0
                        // also lands here and returns the whole string.
                        parser.stack.push(new String(buf, -len2, (buf.length + len2) ));
                    }

                } catch (StringIndexOutOfBoundsException e) {
                    // An out-of-range count makes the String constructor throw
                    // StringIndexOutOfBoundsException, which is reported here as a script error.
                    throw new ScriptException(
                            this.line,
                            column,
                            2,
                            parser.sourceName + ":strleft: out of string region. " +
                                    "check length arguemnt"
                    );
                }
            } else {
                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":strleft: second arguement must be integer",
                        len,
                        null,
                        null
                );
            }
        } else {
            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strleft: first arguement must be string",
                    str,
                    null,
                    null
            );
        }
    }
}
