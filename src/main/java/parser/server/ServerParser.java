package parser.server;

import java.util.Hashtable;
import java.util.Stack;

import oz.parser.runtime.Symbol;

public class ServerParser extends oz.parser.runtime.LrParser {

/** Default constructor. */
public ServerParser() { }

/** Constructor which sets the default <code>Scanner</code> that
 * will always be used to retrieve a token stream. */
public ServerParser(oz.parser.runtime.Scanner s) { super(s); }


/** Production table. */
protected static final short _production_table[][] = 
    unpackFromStrings(new String[] {
	""
    });
/** Access to production table. */
@Override
public short[][] getProductionTable() { return _production_table; }
    
/** <code>action_table[stateno]</code> gives a vector of all the
 * (terminal,action) pairs for state number <code>stateno</code>. */
  protected static final short _action_table[][] = 
    unpackFromStrings(new String[] {
	""
    });

/** Access to action table. */
@Override
public short[][] getActionTable() { return _action_table; }
    
/** Reduce table. */
protected static final short _reduce_table[][] = 
    unpackFromStrings(new String[] {
	""
    });
/** Access to reduce table. */
@Override
public short[][] getReduceTable() { return _reduce_table; }

/** Instance of action encapsulation class. */
 protected ReductionActions action_obj;

/** Action encapsulation object initializer. */
@Override
protected void init_actions()
{
  action_obj = new ReductionActions(this);   
}
    
/** Invoke a user supplied parse action. */
@Override
public Symbol executeAction(
int                        CUP$act_num,
oz.parser.runtime.LrParser CUP$parser,
Stack                      CUP$stack,
int                        CUP$top)
throws Exception
{
    return action_obj.reduce(CUP$act_num, CUP$parser, CUP$stack, CUP$top);
}
   
@Override
public int getEofSymbol() { return 0; }
@Override
public int getErrorSymbol() { return 0; }    
@Override
public int getStartState() { return 0; }
@Override
public int getStartProduction() { return 1; }   
@Override
public void runUserInit() throws Exception {
	action_obj.setVariables(attributes);    
}

private Hashtable attributes;

public void setAttributes(Hashtable atts) {    
	attributes = atts;
}

}
