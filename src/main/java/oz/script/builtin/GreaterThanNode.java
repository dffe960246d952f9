/*
 * Evaluates the left child, then the right child, and pushes a boxed Boolean that is true when
 * left is greater than right. Integer and Double operands may be mixed in either order. A Boolean
 * or String operand raises a ScriptException with a message naming the pair of types.
 */
package oz.script.builtin;

public class GreaterThanNode extends Expression{

    public GreaterThanNode(Environment2 p, int id)  {
	super(p, id);
    }
    
    @Override
    public void execute() throws ScriptException	{
	getChild(0).execute();
	getChild(1).execute();
	// The right operand was pushed last, so it comes off the stack first; m is the right side and
	// n is the left side.
	Object m = parser.stack.pop();
	Object n = parser.stack.pop();
	if(n instanceof Integer)	    {
	    if(m instanceof Integer)		{
		parser.stack.push(new Boolean(((Integer)n).intValue() > ((Integer)m).intValue()));
		return;
	    }
	    else if(m instanceof Double)		{
		// A mixed int and double pair is compared as doubles, so 3 > 2.5 pushes true.
		parser.stack.push(new Boolean(((Integer)n).doubleValue() > ((Double)m).doubleValue()));
		return;
	    }
	    else if(m instanceof Boolean)		{
		throw new ScriptException(line, column, 2, parser.sourceName + ":size comarison between int and boolean: ", m, " > ", n);
	    }
	    else if(m instanceof String)		{
		throw new ScriptException(line, column, 2, parser.sourceName + ":size comarison between int and string: ", m, " > ", n);
	    }
	}
	else if(n instanceof Double)	    {
	    if(m instanceof Integer)		{
		parser.stack.push(new Boolean(((Double)n).doubleValue() > ((Integer)m).doubleValue()));
		return;
	    }
	    else if(m instanceof Double)		{
		parser.stack.push(new Boolean(((Double)n).doubleValue() > ((Double)m).doubleValue()));
		return;
	    }
	    else if(m instanceof Boolean)		{
		throw new ScriptException(line, column, 2, parser.sourceName + ":size comarison between double and booean: ", m, " > ", n);
	    }
	    else if(m instanceof String)		{
		throw new ScriptException(line, column, 2, parser.sourceName + ":size comarison between double and string: ", m, " > ", n);
	    }
	}
	else if(n instanceof Boolean)		{
	    throw new ScriptException(line, column, 2, parser.sourceName + ":boolean is not size comparable: ", m, " > ", n);
	}
	else if(n instanceof String)		{
	    throw new ScriptException(line, column, 2, parser.sourceName + ":string is not size comparable: ", m, " > ", n);
	}
	// Reached by any left operand that is not one of the four handled types, such as null or a
	// Long, and by an Integer or Double left operand paired with an unhandled right type.
	throw new ScriptException(line, column, 2, parser.sourceName + ": illigal size comparison: ", m, " > ", n);
    }
}
