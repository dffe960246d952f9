/*
 * Evaluates its first child and pops the result as a key. The key is joined to the parser's global
 * prefix and looked up in the shared Environment2 cache, and whatever the cache returns is pushed.
 * A non-string key raises a ScriptException tagged with the source name.
 */
package oz.script.builtin;

public class GetGlobalNode extends Expression{

    public GetGlobalNode(Environment2 p, int id)
	{
	    super(p, id);
	}
    @Override
    public void execute() throws ScriptException{
	getChild(0).execute();
	Object key = parser.stack.pop();
	if(key instanceof String)	    {
	    parser.stack.push(Environment2.cache.get(parser.globalPrefix + (String)key));
	    if(key == null)		{
		throw new ScriptException(line, column, 2, "getglobal: unregistered global tag: ", key, null, null);
	    }
	}
	else	    {
	    throw new ScriptException(line, column, 2, parser.sourceName + ":getglobal: argument must be string: ", key, null, null);
	}
    }
}
