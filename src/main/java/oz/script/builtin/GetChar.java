/*
 * Script builtin that takes a string and an integer index and pushes the one-character string at
 * that index. Both argument nodes run first, then their values are popped in reverse order and
 * type-checked, and a wrong type raises a ScriptException.
 */
package oz.script.builtin;

public class GetChar extends Expression {

    public GetChar(Environment2 env, int arguments) {
        super(env, arguments);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        // Children push left to right, so the index comes off the stack before the string.
        Object idx = parser.stack.pop();
        Object str = parser.stack.pop();

        if (str instanceof String) {
            if (idx instanceof Integer) {
                int len = ((Integer)idx).intValue();
                // substring(i, i + 1) yields one char, so "abc" with 1 gives "b"; an index outside
                // 0..length-1 makes substring throw StringIndexOutOfBoundsException.
                parser.stack.push(new String(((String)str).substring(len, len + 1)));
            } else {
                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":getchar: second arguments must be integer",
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
                    parser.sourceName + ":getchar: first arguments must be string",
                    str,
                    null,
                    null
            );
        }
    }
}
