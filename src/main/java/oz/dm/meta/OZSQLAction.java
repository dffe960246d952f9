/*
 * Runs one SQL update action and its transaction control on a statement bound to the store's
 * pooled connection. act creates the statement on first use and then reuses it, so commands 0, 1
 * and 2 on one instance all act on the same connection. free closes the statement.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oz.dm.meta.param._ParamterHandler;
import oz.framework.db.PoolManager;
import oz.server.ResourceManager;

public class OZSQLAction extends OZAction 
{
	private Statement statement = null;
	
	/**
	 * Command 0 substitutes parameters into actionString, runs it as an update and returns the row
	 * count as text. Command 1 commits and command 2 rolls back; these and any other value return
	 * an empty string.
	 */
	public String act(int cmd) throws Exception
	{	
		if(statement==null) {
			// The pooled connection is looked up by the store's key and password, each passed
			// through realKey; dataStore must be an OZDBMS.
			PoolManager mgr = ResourceManager.getInstance().getPoolManager();
			OZDBMS dbStore = (OZDBMS)dataStore;
			Connection conn = mgr.getConnection(
			            dbStore.realKey(dbStore.getKey()),
			            dbStore.realKey(dbStore.getPassword())
			         	).getConnection();
			
			if(conn==null) {
				throw new Exception("Can't find connection in " + dataStore.getName());
			}
			statement = conn.createStatement();
		}
		Connection conn = statement.getConnection();	 
		if(cmd == 0)
		{
			boolean connSetAutoCommit;
		    
			connSetAutoCommit = conn.getAutoCommit();
			// Auto-commit is changed to needCommit only when it differs, and its earlier state is
			// kept for the restore after the update.
			if(connSetAutoCommit != needCommit)
			{
				conn.setAutoCommit(needCommit);
			}
			
			_ParamterHandler pHandler = new _ParamterHandler(name);
			pHandler.setup(dataStore.getDataModule() , actionString);
			String sql = pHandler.getParsedString();
			
			int i = statement.executeUpdate(sql);
			// Auto-commit is put back only when it was turned on for this update; turning it back
			// on over an update that waits for cmd 1 or 2 would commit it at once.
			if(needCommit)
				conn.setAutoCommit(connSetAutoCommit);
			return Integer.toString(i);
		}
		
		if(cmd == 1)
		{
			conn.commit();
		}
		else if(cmd == 2)
		{
			conn.rollback();
		}
		
		return "";
	}
	
	public void free() throws SQLException
	{
		if(statement != null) statement.close();
	}

	public void _write(PrintStream out)
	{
		out.println("  <OSQLZAction> [NAME:" + getName() + "] [ACTIONSTRING :" + actionString + "]");
		out.println("");
	}
}
