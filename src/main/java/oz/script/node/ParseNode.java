/*
 * Base parse-tree node that records its parser, a type id, its parent and an array of children.
 * visit sets the parent, and visitCount places a child at a given index. enter and exit are empty
 * hooks, and toString names the node through NodeTypeNames by its id.
 */
package oz.script.node;

public class ParseNode extends Exception implements NodeHandler
{
    protected NodeHandler parent;
    protected NodeHandler[] children;
    protected int id;
    protected ScriptParser parser;

    public int beginLine;
    public int beginColumn;
    public int state;

    
    public ParseNode(int id)    {
	this.id = id;
    }
    
    public ParseNode(ScriptParser p, int id)
    {
	this(id);
	parser = p;
    }

    public void enter(){}
    public void exit(){}
    
    public void visit(NodeHandler p)
    {
	parent = p;
    }
	
    /**
     * The array grows to exactly count+1, so earlier slots may stay null. For example, placing a
     * child at index 3 into an array of length 2 gives an array of length 4.
     */
    public void visitCount(NodeHandler n, int count)
    {	
	if(children == null)
	    children = new NodeHandler[count + 1];
	else if(count >= children.length)	{
	    NodeHandler newChildren[] = new NodeHandler[count + 1];
	    System.arraycopy(children, 0, newChildren, 0, children.length);
	    children = newChildren;
	}
	children[count] = n;
    }
    
    @Override
    public String toString()
    {
	return NodeTypeNames.nodeNames[id];
    }
}
