/*
 * Wraps a command-line argument array for flag lookup and index access.
 */
package oz.dm;


public class Arguments {

    private String arguments[];

    public Arguments(String args[]){
	arguments = args;
    }
    
    /**
     * Compares "-" plus flag with whole arguments, ignoring case, e.g. flag "v" matches "-V" but
     * not "-verbose".
     */
    public boolean existFlag(String flag){

	int length = arguments.length;
	String sKey = "-"+flag;
	for(int i = 0; i<length; i++)
	    if(sKey.equalsIgnoreCase(arguments[i])) return true;

	return false;
    }
    
    public String argumentAt(int index){
	// Only the upper bound is checked; an index past the end returns null.
	if(index >= arguments.length)
		return null;
	
	return arguments[index];
    }
    
    public int size()
    {
      return arguments.length;
    }
}
