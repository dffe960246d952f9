package oz.script.builtin;

public class GlobalSymbolNode extends SymbolNode{
    public GlobalSymbolNode(int id, String name)
	{
	    super(id, name);
	}

    public GlobalSymbolNode(Environment2 p, int id, String name)
	{
	    super(p, id, name);
	}

    /**
     * Looks up identifier in parser.globals and pushes that entry's value. An absent entry throws.
     * The entry must be a GlobalSymbolNode, or the cast fails.
     */
    @Override
    public void execute() throws ScriptException{
	GlobalSymbolNode v = (GlobalSymbolNode)(parser.globals.get(identifier));
	if(v != null)	    {
	    parser.stack.push(v.value);
	}
	else	    {
	    throw new ScriptException(line, column, 2, parser.sourceName + ":undefined global symbol : " + identifier);
	}
    }

    String tag;
}
