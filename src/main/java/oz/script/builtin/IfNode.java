package oz.script.builtin;

import java.util.EmptyStackException;

/**
 * implements 'if'.
 * if statement: if (E) S1 else S2, conditional execution.
 * evaluates E expression.
 * If the result is true, evaluates a statement S1, if not, evaluates optional statement S2.
 */
public class IfNode extends Expression {
    
    /**
     * constructs an if statement node with the specified line number.
     */
    public IfNode(Environment2 parser, int l) {
        super(parser, l);
    }
    
    /**
     * executes the if statement node.
     */
    @Override
    public void execute() throws ScriptException {
        getChild(0).execute();	//expression
        
        // An empty stack leaves result null, which is then reported as a non-boolean condition.
        Object result = null;
        try {
            result = parser.stack.pop();
        } catch (EmptyStackException e) {
        }
        
        if (result instanceof Boolean) {
            if (!((Boolean)result).booleanValue()) {
                // With no else child (two children), a false condition does nothing. Any count
                // other than two or three is an error only on the false path.
                if (getChildCount() == 3) {	//else branch
    				getChild(2).execute();
                } else if( getChildCount() != 2 ) {
                    throw new ScriptException(
                    	line, column, 2, parser.sourceName +
                        ":if statement ... too many children [" + getChildCount() + "]"
                    );
                }
            } else {
                getChild(1).execute();	//then branch
    		}
        } else {
            throw new ScriptException(
            	line, column, 2, parser.sourceName + 
                ":if(expr) -> 'expr' must be boolean type"
            );
        }
    }
}
