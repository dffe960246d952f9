/*
 * Builtin that stores a string value under a string key in the shared static Environment2.cache
 * and pushes no result. The key is prefixed with parser.globalPrefix, so the same key under
 * different prefixes names distinct entries.
 */
package oz.script.builtin;

public class SetGlobal extends Expression {

    public SetGlobal(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        // The value was pushed last, so it is popped first.
        Object value = parser.stack.pop();
        Object key   = parser.stack.pop();

        if (key instanceof String && value instanceof String) {

            Environment2.cache.put(
                    parser.globalPrefix + (String)key,
                    (String)value
            );

        } else {
            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":setglobal: arguments must be string: ",
                    key,
                    " ",
                    value
            );
        }
    }
}
