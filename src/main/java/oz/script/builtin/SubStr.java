/*
 * Pushes part of a string chosen by a start index and a length, not an end index. The three
 * arguments are popped in reverse push order, so the length comes off first. Each argument is
 * checked in turn, and a ScriptException names the wrong one.
 */
package oz.script.builtin;

public class SubStr extends Expression {

    public SubStr(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();
        getChild(2).execute();

        // get arugments length
        Object len = parser.stack.pop();
        Object start = parser.stack.pop();
        Object str = parser.stack.pop();

        if (str instanceof String) {
            if (start instanceof Integer) {

                if (len instanceof Integer) {

                    try {
                        // Uses offset and count, so "abcdef" with start 1 and length 3 gives
                        // "bcd". A negative start or length, or start+length past the end, makes
                        // the constructor throw the exception caught below.
                        parser.stack.push(
                            new String(
                                ((String)str).toCharArray(),
                                ((Integer)start).intValue(),
                                ((Integer)len).intValue()
                            )
                        );
                    } catch (StringIndexOutOfBoundsException e) {
                        // Converts the bounds failure into a script error carrying this node's
                        // line and column.
                        throw new ScriptException(
                                this.line,
                                column,
                                2,
                                parser.sourceName + ":substr: out of string region, " +
                                        "check start & length arguemnt"
                        );
                    }

                } else {
                    throw new ScriptException(
                            this.line,
                            column,
                            2,
                            parser.sourceName + ":substr: third argument must be integer",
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
                        parser.sourceName + ":substr: second arguement must be integer",
                        start,
                        null,
                        null
                );
            }
        } else {
            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":substr: first arguement must be string",
                    str,
                    null,
                    null
            );
        }
    }
}
