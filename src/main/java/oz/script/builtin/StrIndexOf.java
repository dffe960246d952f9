/*
 * Pushes the index of the first occurrence of the second string in the first, or -1 when it is
 * absent; an empty search string gives 0. Both arguments must be strings, otherwise a
 * ScriptException is raised.
 */
package oz.script.builtin;

public class StrIndexOf extends Expression {

    public StrIndexOf(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        Object key = parser.stack.pop();
        Object str = parser.stack.pop();

        if (str instanceof String && key instanceof String) {

            parser.stack.push(new Integer(((String)str).indexOf((String)key)));

        } else {

            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strstr: arguements must be string type",
                    str,
                    null,
                    key
            );
        }
    }
}
