/*
 * Wraps a JDBC Connection together with the session it belongs to, its creation time and a
 * last-used time, and forwards transaction and statement calls to it. Each statement factory
 * returns null both when the connection is null and when the driver throws, so callers must check
 * for null. The holdability variants set holdability on the connection through reflection before
 * creating the statement.
 */
package oz.framework.db;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class OZConnection
{
	private final Connection connection;
	private final String sessionId;
	private final long creationTime; // connection의 생성시간을 기억
	private long lastUsedTime; // connection의 마지막으로 사용한 시간

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean isBytes = false;

	public OZConnection(Connection connection, String sessionID)
	{
		this.connection = connection;
		this.sessionId = sessionID;

		this.creationTime = System.currentTimeMillis();
		// Both times start at construction. lastUsedTime changes only through setLastUsedTime,
		// because no statement method updates it.
		this.lastUsedTime = System.currentTimeMillis();
	}

	public Connection getConnection()
	{
		return connection;
	}

	public String getSessionID()
	{
		return sessionId;
	}

	public void commit() throws SQLException
	{
		if(connection != null)
			connection.commit();
	}

	/**
	 * Rollback failures are swallowed, whereas commit lets SQLException reach the caller.
	 */
	public void rollback()
	{
		try
		{
			if(connection != null)
				connection.rollback();
		}
		catch(SQLException e)
		{
		}
	}

	public Statement createStatement()
	{
		try
		{
			return (connection == null) ? null : connection.createStatement();
		}
  		catch (SQLException se)
  		{
			return null;
		}
	}

  	public PreparedStatement prepareStatement(String sql)
  	{
		try
		{
			return (connection == null) ? null : connection.prepareStatement(sql);
		}
		catch (SQLException se)
   		{
			return null;
		}
  	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
	{
		try
		{
			return (connection == null) ? null : connection.createStatement(resultSetType, resultSetConcurrency);
		}
  		catch (SQLException se)
  		{
			return null;
		}
	}

	public Statement createStatement(int resultSetType
								, int resultSetConcurrency
								, int resultSetHoldability)
	{
		try
		{
			if(connection == null)
				return null;

			// This is a plain string comparison: 1.3.1 sorts below 1.4 and falls back to the
			// two-argument form, ignoring holdability, while 1.8.0 and 11.0.2 both sort above it.
			if(System.getProperty("java.version").compareTo("1.4") < 0)
			{
				return createStatement(resultSetType, resultSetConcurrency);
			}

			// Holdability is set on the connection itself, so it also applies to statements
			// created from it later.
			Method mtd = connection.getClass().getMethod("setHoldability", new Class[]{Integer.TYPE});
			mtd.invoke(connection, new Object[]{new Integer(resultSetHoldability)});

			mtd = connection.getClass().getMethod("createStatement", new Class[]{Integer.TYPE,Integer.TYPE});
			mtd.setAccessible(true);

			return (Statement)mtd.invoke(connection,
									new Object[]{	new Integer(resultSetType),
													new Integer(resultSetConcurrency)});
		}
  		catch (Exception e)
  		{
			// Any reflection or driver error, including a driver without setHoldability, yields
			// null.
			return null;
		}
	}

	public PreparedStatement prepareStatement(String sql
							, int resultSetType
							, int resultSetConcurrency)
  	{
		try
		{
			return (connection == null) ? null : connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}
		catch (SQLException se)
   		{
			return null;
		}
  	}

	public PreparedStatement prepareStatement(String sql
							, int resultSetType
							, int resultSetConcurrency
							, int resultSetHoldability)
	{
		try
		{
			if(connection == null)
				return null;

			// Uses the same version check and connection-wide holdability change as the statement
			// variant above.
			if(System.getProperty("java.version").compareTo("1.4") < 0)
			{
				return prepareStatement(sql, resultSetType, resultSetConcurrency);
			}

			Method mtd = connection.getClass().getMethod("setHoldability", new Class[]{Integer.TYPE});
			mtd.invoke(connection, new Object[]{new Integer(resultSetHoldability)});

			mtd = connection.getClass().getMethod("prepareStatement", new Class[]{	String.class,
																					Integer.TYPE,
																					Integer.TYPE});
			mtd.setAccessible(true);
			return (PreparedStatement)mtd.invoke(
									connection,
									new Object[]{
										sql,
										new Integer(resultSetType),
										new Integer(resultSetConcurrency)
									});
		}
		catch (Exception e)
		{
			// Any reflection or driver error yields null here as well.
			return null;
		}
	}
	
	public long getCreationTime()
	{
		return this.creationTime;
	}
	
	public long getLastUsedTime()
	{
		return this.lastUsedTime;
	}
	
	public void setLastUsedTime(long lastUsedTime)
	{
		this.lastUsedTime = lastUsedTime;
	}

	public boolean getIsBytes()
	{
		return this.isBytes;	
	}
	
	public void setIsBytes(boolean isBytes)
	{
		this.isBytes = isBytes;
	}

	
}
