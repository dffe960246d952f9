/*
 * Pushes the last n characters of a string argument. The count is popped before the string, both
 * are type-checked, and a count below zero or beyond the string length is reported as a
 * ScriptException.
 */
package oz.script.builtin;

public class StrRight extends Expression {

    public StrRight(Environment2 env, int count) {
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
                try {
                    char buf[] = ((String)str).toCharArray();
                    int len2 = ((Integer)len).intValue();
                    // Starts at length-n and takes n chars, so "hello" with 3 starts at 2 and
                    // gives "llo", and n of 0 gives an empty string. A negative n, or one past the
                    // length, puts the offset or count out of range and makes this constructor
                    // throw.
                    parser.stack.push(new String(buf, (buf.length - len2), len2));
                } catch (StringIndexOutOfBoundsException e) {
                    throw new ScriptException(
                            this.line,
                            column,
                            2,
                            parser.sourceName + ":strright: out of string region. " +
                                    "check length arguemnt"
                    );
                }
            } else {
                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":strright: second arguement must be integer",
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
                    parser.sourceName + ":strright: first arguement must be string",
                    str,
                    null,
                    null
            );
        }
    }
}
