package oz.script.js;

/**
 * 자바스크립트 관련 예외 
 */
public class OZJavaScriptException extends Exception
{
	private int line   	= -1;
	private int column 	= -1;
	
	public OZJavaScriptException(int line, int column, String message)
	{
		super(message);
		this.line 		= line;
		this.column  	= column;
	}
	
	public OZJavaScriptException(String message)
	{
		super(message);
	}
	
	public int getLine()
	{
		return line;
	}
	
	public int getColumn()
	{
		return column;
	}
	
	@Override
	public String getMessage()
	{
		StringBuffer buff = new StringBuffer();
		buff.append( "[L" + (line < 0 ? "" : ""+line) + ",C" + (column < 0 ? "" : ""+column) + "] " );
		buff.append( super.getMessage() );
		return buff.toString();
	}
	
	@Override
	public String toString()
	{
		// Leaves out the class name that Throwable.toString would otherwise add.
		return getMessage();
	}
}
