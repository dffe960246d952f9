/*
 * Pushes true when two string arguments are equal ignoring letter case, and false otherwise. The
 * arguments are popped in reverse order and each is checked, with a non-string raising a
 * ScriptException that names its position.
 */
package oz.script.builtin;

public class StrCompareIgnoreCase extends Expression {

    public StrCompareIgnoreCase(Environment2 env, int count) {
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
                // equalsIgnoreCase compares char by char after case folding, so "Abc" and "aBC"
                // give true, and strings of different lengths give false.
                parser.stack.push(
                        new Boolean(
                                ((String)lop).equalsIgnoreCase(((String)rop))
                        )
                );
            } else {
                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":stricmp: second argument must be string: ",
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
                    parser.sourceName + ":stricmp: first argument must be string: ",
                    lop,
                    null,
                    null
            );

        }
    }
}
