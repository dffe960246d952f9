/*
 * Evaluates both children and pushes a Boolean telling whether the left value is at most the right
 * one. Only Integer and Double operands compare, in any mix, with an Integer widened to double
 * when paired with a Double. A Boolean or String on either side, or any other class, throws a
 * ScriptException.
 */
package oz.script.builtin;

/**
 * '<=' - compariston between int, double, boolean, string.
 * 
 */
public class LessEqualNode extends Expression {
 	
 	/**
 	 * constructor for LessEqualNode
 	 */   
    public LessEqualNode(final Environment2 parser, final int l) {
        super(parser, l);
	}
     
    /**
     * executes self and pushes the result into the data stack.
     */
    @Override
    public void execute() throws ScriptException {
        // Left then right, so after both run the right value is on top of the stack.
        getChild(0).execute();
        getChild(1).execute();
        
        // The first pop is the right operand, so op1 <= op2 matches the script's order.
        Object op2 = parser.stack.pop();
        Object op1 = parser.stack.pop();
        
		// Mixed pairs compare as doubles, e.g. 2 <= 2.5 widens 2 to 2.0 and pushes true.
		if( op1 instanceof Integer )
		{
			if( op2 instanceof Integer )
				parser.stack.push( new Boolean( ((Integer)op1).intValue() <= ((Integer)op2).intValue() ) );
			else if( op2 instanceof Double )
				parser.stack.push( new Boolean( ((Integer)op1).doubleValue() <= ((Double)op2).doubleValue() ) );
			else if( op2 instanceof Boolean )
				throw new ScriptException( line, column, 2, parser.sourceName + ":size comarison between int and boolean: ", op2, " <= ", op1 );
			else if( op2 instanceof String )
				throw new ScriptException( line, column, 2, parser.sourceName + ":size comarison between int and string: ", op2, " <= ", op1 );
			else
				throw new ScriptException( line, column, 2, parser.sourceName + ": illigal size comparison: ", op2, " <= ", op1 );
		}
		else if( op1 instanceof Double )
		{
			if( op2 instanceof Integer )
				parser.stack.push( new Boolean( ((Double)op1).doubleValue() <= ((Integer)op2).doubleValue() ) );
			else if( op2 instanceof Double )
				parser.stack.push( new Boolean( ((Double)op1).doubleValue() <= ((Double)op2).doubleValue() ) );
			else if( op2 instanceof Boolean )
				throw new ScriptException( line, column, 2, parser.sourceName + ":size comarison between double and booean: ", op2, " <= ", op1 );
			else if( op2 instanceof String )
				throw new ScriptException( line, column, 2, parser.sourceName + ":size comarison between double and string: ", op2, " <= ", op1 );
			else
				throw new ScriptException( line, column, 2, parser.sourceName + ": illigal size comparison: ", op2, " <= ", op1 );
		}
		else if( op1 instanceof Boolean )
		{
			// A Boolean left operand throws no matter what the right operand is, so the right
			// side's class is not checked here.
			throw new ScriptException( line, column, 2, parser.sourceName + ":boolean is not size comparable: ", op2, " <= ", op1 );
		}
		else if( op1 instanceof String )
		{
			// Strings are rejected as well; there is no lexical ordering of text.
			throw new ScriptException( line, column, 2, parser.sourceName + ":string is not size comparable: ", op2, " <= ", op1 );
		}
		else
			throw new ScriptException( line, column, 2, parser.sourceName + ": illigal size comparison: ", op2, " <= ", op1 );
    }
    
}
