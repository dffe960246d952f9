/*
 * Parse node holding the parts of a qualified name, a flag and a count. Its static helpers split a
 * dotted name at the first separator and test the joined scope, name and type against a list of
 * tags.
 */
package oz.script.node;

public class QualifiedNameNode extends ParseNode{

    String scopeName;
    String memberName;
    String tagName;
    String typeName;
    boolean flagged;
    int count;
    
    public QualifiedNameNode(ScriptParser p, int id)    {
	super(p, id);
    }

    public static String[] splitName(String name){
	String[] names = new String[2];
	// The search starts at index 1, so a leading dot is not a separator. "a.b.c" splits into "a"
	// and "b.c", while ".x" gives a null scope and ".x".
	int index = name.indexOf(".", 1);
	
	if(index > 0){
	    names[0] = name.substring(0, index);
	    names[1] = name.substring(index + 1, name.length());
	}
	else	{
	    names[0] = null;
	    names[1] = name;
	}
	return names;
    }

    static boolean matchesAny(String[] tags, String scope, String name, String type)
    {
	
	if(tags == null)
	    return true;
	if(scope == null)
	    scope = "";
	if(name == null)
	    name = "";
	if(type == null)
	    type = "";
   	
	// The parts are joined without a separator and compared exactly. For example, scope "a", name
	// "b" and a null type give "ab", and a null tags array matches everything.
	String arg = scope + name + type;
	boolean found = false;
	for(int i = 0; i < tags.length; i ++)	{
	    if(tags[i].equals(arg))	{
		found = true;
		break;
	    }
	}
	return found;
    }
    
}
