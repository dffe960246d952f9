/*
 * Base data store that logs its lifecycle for debugging and leaves query execution to subclasses
 * through the abstract getResultSet. All instances share one static on/off flag and one static
 * PrintStream. Every log and print helper returns at once while the flag is off. Each helper
 * writes while holding a lock on the stream, so lines from concurrent callers do not interleave.
 * The subclasses in this package pass each incoming command through processCommand before they use
 * it.
 */
package oz.uds.basic;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * 가장 기본이 되는 Data Source.
 */
public abstract class DefaultUserDataStore implements oz.uds.OZUserDataStore, RawDataSource{
	protected static PrintStream ps=System.out; 
	/**
	 * This only has an effect when log is already true, so the flag must be switched on before
	 * output is redirected. If the file cannot be opened, the trace goes to standard out and ps
	 * keeps its old stream.
	 */
	protected static final void setLogOut_File(String FileName)
	{
		if (!log)	return;
		try
		{
			ps = new PrintStream(new FileOutputStream(FileName));
		}
		catch (Exception e)
		{
			e.printStackTrace(java.lang.System.out);
		}
	}
	
	
	/**
	 * The flag is off by default, so all logging stays silent until a subclass sets it.
	 */
	protected static boolean log = false;
	/**
	 * initialize this Data Source
	 */
	public void init() throws oz.uds.OZUserDataStoreException {
		if (log) log("############### init ##################");
	}
	
	
  /**
   * get ResultSet
   * @param queryString to process query
   * @exception OZUserDataStoreException
   */
	public abstract ResultSet getResultSet(String queryString)   throws oz.uds.OZUserDataStoreException;
	/**
	 * free the ResultSet
	 * @param rs
	 */
	public void freeResultSet(ResultSet rs) {
		if (log) log("############### freeResultSet ##################");
	}

	/**
	 * Close this datasource
	 */
	public void close() {
		if (log) log("############### close ##################");
	}
	
	
 protected String getCommandDiv()
  {
  	return "@";
  }
  
  protected final void log(String str)
  {
  	if (!log)
  	{
  		return;
  	}
  	synchronized(ps)
  	{
  		ps.println(str);
  	}
  }
  protected final void log(Throwable th)
  {
  	if (!log)
  	{
  		return;
  	}
  	synchronized(ps)
  	{
  		th.printStackTrace(ps);
  	}
  }
  protected final void log(Properties prop,String str)
  {
  	if (!log)
  	{
  		return;
  	}
  	synchronized(ps)
  	{
  		prop.save(ps,str);
  	}
  }
  protected final void print(int[] varr)
  {
  	if (varr == null) return;
  	if (!log) return;
  	
  	synchronized (ps)
  	{	
	  	for(int i = 0;i<varr.length;i++)
	  	{
	  		ps.print(varr[i] + " ");	
	  	}
	 	ps.println("");
  	}
  }
  protected final void print(String[] varr)
  {
  	if (varr == null) return;
  	if (!log) return;
  	synchronized (ps)
  	{
	  	for(int i = 0;i<varr.length;i++)
	  	{
	  		ps.print(varr[i] + " ");	
	  	}
	 	ps.println("");
  	}
  }
  /**
   * Each row goes through print(String[]) and ends on its own line. The nested lock on the same
   * stream is reentrant, so it does not block.
   */
  protected final void print(String[][] varr)
  {
  	if (varr == null) return;
  	if (!log) return;
  	synchronized (ps)
  	{
  		for(int i = 0;i<varr.length;i++)
  		{
  			print(varr[i]);
  		}
  	}
  } 
  /**
   * By default this only strips leading and trailing whitespace, so "  a=1 " becomes "a=1".
   * Subclasses may override it to rewrite the command.
   */
  protected String processCommand(String cmd)throws oz.uds.OZUserDataStoreException
  {
  	return cmd.trim();
  } 
  
}
