/*
 * Short-circuit boolean AND for scripts: the left operand is evaluated and popped, and the right
 * operand node runs only when the left one is true. The value pushed is either false or the right
 * operand's value, and a non-boolean operand raises a ScriptException.
 */
package oz.script.builtin;

public class LogicalAnd extends Expression {

    public LogicalAnd(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        Object lop = parser.stack.pop();

        if (lop instanceof Boolean) {

            // lop == false
            if (!((Boolean)lop).booleanValue()) {
                // Returning here skips executing child 1, so side effects in the right operand do
                // not happen when the left side is false.
                parser.stack.push(new Boolean(false));
                return;
            }

            // lop == true
            getChild(1).execute();

            Object rop = parser.stack.pop();

            if (rop instanceof Boolean) {

                parser.stack.push(new Boolean(((Boolean) rop).booleanValue()));
                return;
            } else {

                // Both operands were evaluated on this path, so both values go into the error
                // text.
                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":operands must be boolean for '&&': ",
                        lop,
                        " && ",
                        rop
                );
            }
        } else {

            // lop not Boolean
            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":operands must be boolean for '&&': ",
                    lop,
                    " && ",
                    "..."
            );
        }
    }
}
