/*
 * Pushes true when two string arguments are exactly equal, letter case included, and false
 * otherwise. A compareTo result of 0 serves as the equality test. The second argument is popped
 * first because it was pushed last, and a non-string raises a ScriptException naming its position.
 */
package oz.script.builtin;

public class StrCompare extends Expression {

    public StrCompare(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        // get arugments
        Object rop = parser.stack.pop();
        Object lop = parser.stack.pop();

        if (lop instanceof String) {
            if (rop instanceof String) {
                // compareTo returns 0 only for identical char sequences, so "abc" against "ABC"
                // pushes false.
                parser.stack.push(
                        new Boolean(
                                ((String)lop).compareTo(((String)rop)) == 0
                        )
                );
            } else {
                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":strcmp: second argument must be string: ",
                        rop,
                        null,
                        null
                );
            }
        } else {
            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strcmp: first argument must be string: ",
                    lop,
                    null,
                    null
            );
        }
    }
}
