/*
 * Pushes the first n characters of a string argument. The string and the count are popped in
 * reverse push order and type-checked, and a count below zero or beyond the string length is
 * reported as a ScriptException.
 */
package oz.script.builtin;

public class StrLeft extends Expression {

    public StrLeft(Environment2 env, int count) {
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
                    // Copies n chars from offset 0, so "hello" with 2 gives "he" and with 0 gives
                    // an empty string; a bad n makes this constructor throw the exception caught
                    // below.
                    parser.stack.push(new String(((String)str).toCharArray(), 0, ((Integer)len).intValue()));
                } catch (StringIndexOutOfBoundsException e) {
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
