/*
 * Exposes a JDBC ResultSet to Rhino JavaScript. Each constructor enters a Rhino Context on the
 * calling thread, builds a standard scope, and records each column's java.sql.Types code so values
 * can be read by index or by name. Reads go through convertToJavascriptValue, which picks a JDBC
 * getter by type and returns a script Boolean, Number, String or Date object, a plain Integer, an
 * OZBinary or a Java String, or null when a value is missing or a read fails. Cursor moves and row
 * edits pass straight to the wrapped result set. Close or CloseWithStatement leaves the Context,
 * and Rhino requires that to happen on the thread that entered it.
 */
package oz.script.js;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

import oz.script.js.builtin.common.OZBinary;
import oz.script.js.builtin.db.OZJSStatement;
import oz.uds.rs.ArrResultSet;
import oz.util.StreamUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

public class OZJSResultSet
{
	/**
	 * Set only through SetStatement, and closed by CloseWithStatement when present.
	 */
	private OZJSStatement	statement 	  = null;
	private ResultSet 		resultSet 	  = null;
	/**
	 * Entered in the constructor and used with scope to build every script wrapper value; left
	 * again by Close or CloseWithStatement.
	 */
	private Context			context			= null;
	private ScriptableObject	scope			= null;
	/**
	 * Cached at construction; stays null if reading metadata failed, in which case GetObject by
	 * index returns null through its catch.
	 */
	private ResultSetMetaData metaData;
	/**
	 * Maps column label to java.sql.Types code, the name the by-name accessors read by. Lookups in
	 * a different case miss and the by-name accessors return null.
	 */
	private HashMap	columnTypes = new HashMap();
	
	/**
	 * Any failure while reading metadata is swallowed here, leaving columnTypes partly or wholly
	 * empty, so later by-name reads give null.
	 */
	public OZJSResultSet(ResultSet rs)
	{
		resultSet = rs;
		context = Context.enter();
		scope = context.initStandardObjects();
		try
		{
			metaData    = resultSet.getMetaData();
			for (int i=0; i<metaData.getColumnCount(); i++)
				columnTypes.put(metaData.getColumnLabel(i+1), new Integer(metaData.getColumnType(i+1))); 
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Wraps the given names, type strings and row arrays in an ArrResultSet; unlike the JDBC form,
	 * this keys columnTypes by getColumnName.
	 */
	public OZJSResultSet(String[] columnNames, String[] columnTypes, String[][] tableValue)
	{
		resultSet = new ArrResultSet(columnNames, columnTypes, tableValue);
		context = Context.enter();
		scope = context.initStandardObjects();
		
		try
		{
			metaData    = resultSet.getMetaData();
			for (int i=0; i<metaData.getColumnCount(); i++)
				this.columnTypes.put(metaData.getColumnName(i+1), new Integer(metaData.getColumnType(i+1)));
		}
		catch(Exception e)
		{
		}	
	}
	
	/**
	 * Same as the string-typed form, but takes java.sql.Types codes directly.
	 */
	public OZJSResultSet(String[] columnNames, int[] columnTypes, String[][] tableValue)
	{
		resultSet = new ArrResultSet(columnNames, columnTypes, tableValue);
		context = Context.enter();
		scope = context.initStandardObjects();
		
		try
		{
			metaData    = resultSet.getMetaData();
			for (int i=0; i<metaData.getColumnCount(); i++)
				this.columnTypes.put(metaData.getColumnName(i+1), new Integer(metaData.getColumnType(i+1)));
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Only needed so that CloseWithStatement can close the owning statement as well.
	 */
	public void SetStatement(OZJSStatement stm)
	{
		statement = stm;
	}
	
	public ResultSet getResultSet()
	{
		return resultSet;
	}
	
	/**
	 * Closes the result set and then leaves the Rhino Context, so it must run on the thread that
	 * built this object.
	 */
	public void Close() throws SQLException
	{
		if (resultSet != null)
			resultSet.close();
		if (context != null)
			Context.exit();
		scope = null;
		metaData    = null;
	}

	/**
	 * Swallows the result set's close failure so that the statement and the Context are still
	 * released; a failure from statement.Close still reaches the caller.
	 */
	public void CloseWithStatement() throws SQLException
	{
		if (resultSet != null)
		{
			try { resultSet.close(); }
			catch (SQLException e) {}
		}
		if (statement != null)
			statement.Close();
			
		if (context != null)
			Context.exit();
			
		scope = null;
		metaData    = null;
	}
	
	/**
	 * Wraps the metadata cached at construction rather than reading it again.
	 */
	public OZJSResultSetMetaData GetMetaData() throws SQLException
	{
		if (resultSet != null)
			return new OZJSResultSetMetaData(metaData);
		else
			return null;
	}
	
	/**
	 * Uses the column's own type from metadata; indices are 1-based as in JDBC, and a bad index
	 * makes getColumnType throw, which the catch turns into null.
	 */
	public Object GetObject(int columnIndex) throws SQLException
	{
		if (resultSet != null)
		{
			try
			{
				return convertToJavascriptValue( columnIndex , metaData.getColumnType(columnIndex) );
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Looks up the type recorded at construction; a name missing from columnTypes makes the
	 * unboxing throw, which is caught and returned as null.
	 */
	public Object GetObject(String columnName) throws SQLException
	{
		if (resultSet != null)
		{
			try
			{
				return convertToJavascriptValue( columnName ,  ((Integer)this.columnTypes.get(columnName)).intValue() );
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Forces the VARCHAR path, so any column comes back as a script String via getString; for
	 * example, an INTEGER 42 reads as "42".
	 */
	public Object GetString(int columnIndex) throws SQLException
	{
		if (resultSet != null)
			return convertToJavascriptValue( columnIndex , Types.VARCHAR );
		else
			return null;
	}
	
	public Object GetString(String columnName) throws SQLException
	{
		if (resultSet != null)
			return convertToJavascriptValue( columnName, Types.VARCHAR);
		else
			return null;
	}
	
	/**
	 * The first call moves onto the first row, so column reads are only valid after this has
	 * returned true.
	 */
	public boolean Next() throws SQLException
	{
		if (resultSet != null)
			return resultSet.next();
		else
			return false;
	}
	
	/**
	 * Reads the first column of that label, as the by-index form does; an unknown label gives null.
	 */
	public Object convertToJavascriptValue(String columnName, int type)
	{
		try
		{
			return convertToJavascriptValue( resultSet.findColumn(columnName), type );
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	/**
	 * Reads through the JDBC getter that matches the type, so the cursor must be on a row. wasNull
	 * is checked after each get because JDBC only reports NULL for the most recent read. Any
	 * exception a branch does not catch is printed and yields null, so callers never see a failure
	 * from here.
	 */
	public Object convertToJavascriptValue(int columnIndex, int type)
	{
		try
		{
			switch (type)
			{
				// Built through the script Object constructor, which wraps the boolean as a
				// Boolean object.
				case Types.BIT:
					{
						boolean v = resultSet.getBoolean(columnIndex);
						Boolean ZV = new Boolean(v);
						
						return ScriptRuntime.newObject(context,
			            					 					scope, 
			            					 					"Object",
			            					 					new Object[] { ZV });
					}
				
				// Returned as a plain Java Integer rather than a script object; getInt gives 0 for
				// NULL, hence the wasNull check.
				case Types.TINYINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					{
						int ZV = resultSet.getInt(columnIndex);
						if ( resultSet.wasNull() )
							return null;
						return new Integer( ZV );
					}

				// The Number constructor turns the long into a double, so 9007199254740993 reads
				// back as 9007199254740992.
				case Types.BIGINT:
					{
						long v = resultSet.getLong(columnIndex);
						if ( resultSet.wasNull() )
							return null;

						Long ZV = new Long(v);
						
						return ScriptRuntime.newObject(context,
			            					 					scope, 
			            					 					"Number",
			            					 					new Object[] { ZV });
					}

				// Any failure in this branch gives null without printing a stack trace, unlike the
				// outer catch.
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					try
					{
						InputStream is = resultSet.getBinaryStream(columnIndex);
						
						if ( resultSet.wasNull() )
							return null;

						OZBinary b = new OZBinary();
						b.ReadFromInputStream(is);
						
						return b;
					}
					catch (Exception e)
					{
						return null;
					}

				// Wrapped as a script String object through the String constructor.
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					{
						String str = resultSet.getString(columnIndex);
						if(null == str || resultSet.wasNull())
						{
							return null;
						}

						return ScriptRuntime.newObject(context,
								 					scope, 
								 					"String",
								 					new Object[] { str });
					}

				// Read as text and parsed as a double, so "12.50" becomes 12.5; text that does not
				// parse throws and falls to the outer catch, giving null.
				case Types.DECIMAL:
				case Types.NUMERIC:
					{
						String str = resultSet.getString(columnIndex);
						if(null == str || resultSet.wasNull())
						{
							return null;
						}
						
						Double D = new Double(str);
						
						return ScriptRuntime.newObject(context,
			            					 					scope, 
			            					 					"Number",
			            					 					new Object[] { D });
					}

				case Types.FLOAT:
				case Types.DOUBLE:
					{
						double v = resultSet.getDouble(columnIndex);
						
						if ( resultSet.wasNull() )
							return null;
						
						Double ZV = new Double(v);
						
						return ScriptRuntime.newObject(context,
			            					 					scope, 
			            					 					"Number",
			            					 					new Object[] { ZV });
					}

				// The float is widened for the Number constructor, so 0.1f reads as
				// 0.10000000149011612.
				case Types.REAL:
					{
						float v = resultSet.getFloat(columnIndex);
						
						if ( resultSet.wasNull() )
							return null;

						Float ZV = new Float(v);
						
						return ScriptRuntime.newObject(context,
			            					 					scope, 
			            					 					"Number",
			            					 					new Object[] { ZV });
					}

				// Date, time and timestamp values all become script Date objects built from their
				// epoch milliseconds.
				case Types.DATE:
					{
						Date date = resultSet.getDate(columnIndex);
						if(null == date || resultSet.wasNull())
						{
							return null;
						}
						
						Long l = new Long( date.getTime() );
						
						return ScriptRuntime.newObject(context,
			            					 					scope, 
			            					 					"Date",
			            					 					new Object[] { l });
					}


				case Types.TIME:
					{
						Time time = resultSet.getTime(columnIndex);
						if(null == time || resultSet.wasNull())
						{
							return null;
						}
						
						Long l = new Long( time.getTime() );
						
						return ScriptRuntime.newObject(context,
			            					 					scope, 
			            					 					"Date",
			            					 					new Object[] { l });
					}

				case Types.TIMESTAMP:
					{
						Timestamp timestamp = resultSet.getTimestamp(columnIndex);
						if(null == timestamp || resultSet.wasNull())
						{
							return null;
						}

						// getTime already includes whole milliseconds from the nanos.
						Long l = new Long( timestamp.getTime() );

						return ScriptRuntime.newObject(context,
								 					scope, 
								 					"Date",
								 					new Object[] { l });
					}
					
				// If the driver gives no Blob object but the value is not NULL, the bytes are read
				// through getBinaryStream instead.
				case Types.BLOB:
					try
					{
						Blob blob = resultSet.getBlob(columnIndex);
					
						if ( blob == null)
						{
							if ( resultSet.wasNull() )
								return null; 

							InputStream is = resultSet.getBinaryStream(columnIndex);

							OZBinary b = new OZBinary();
							b.ReadFromInputStream(is);
						
							return b;
						}
						else
						{
							OZBinary b = new OZBinary();
							b.ReadFromInputStream( blob.getBinaryStream() );

							return b;
						}
					}
					catch (Exception e)
					{
						return null;
					}
					
				// Returns a Java String, not the script String object that the character types
				// produce.
				case Types.CLOB:
					try
					{
						Clob c = resultSet.getClob(columnIndex);
						if ( c == null )
						{
							if ( resultSet.wasNull() )
								return null;
								
							// The fallback path reads the character stream in 4096-char chunks
							// until the end of the stream.
							int buffSize = 4096;
							Reader r = resultSet.getCharacterStream(columnIndex);
							
							char[] buff = new char[buffSize];
							int size = 0;
							StringBuffer str = new StringBuffer();
							while((size = r.read(buff))!=-1)
							{
								str.append(buff,0,size);
							}
							r.close();
							return str.toString();
						}
						else
						{
							Reader r = c.getCharacterStream();
							long clobLen = c.length();

							int buffSize = 4096;
							char[] buff = new char[buffSize];
							int size = 0;
							
							// An empty CLOB of length 0 yields null rather than an empty string.
							if (r == null || clobLen == 0)
								return null;
							else
							{
								StringBuffer str = new StringBuffer();
								while((size = r.read(buff))!=-1)
								{
									str.append(buff,0,size);
								}
								r.close();
								return str.toString();
							}
						}
					}
					catch (Exception e)
					{
						return null;
					}
				// Any other type, such as OTHER, is read as text and wrapped as a script String.
				default:
					{
						String str = resultSet.getString(columnIndex);
						if(null == str || resultSet.wasNull())
						{
							return null;
						}

						return ScriptRuntime.newObject(context,
								 					scope, 
								 					"String",
								 					new Object[] { str });
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * First, Last, Previous, Absolute and Relative need a scrollable result set; on a forward-only
	 * one, JDBC throws SQLException.
	 */
	public boolean First() throws SQLException
	{
		if (resultSet != null)
			return resultSet.first();
		else
			return false;
	}
	
	public boolean Last() throws SQLException
	{
		if (resultSet != null)
			return resultSet.last();
		else
			return false;
	}
	
	public boolean Previous() throws SQLException
	{
		if (resultSet != null)
			return resultSet.previous();
		else
			return false;
	}
	
	public void BeforeFirst() throws SQLException
	{
		if (resultSet != null)
			resultSet.beforeFirst();
	}

	public void AfterLast() throws SQLException
	{
		if (resultSet != null)
			resultSet.afterLast();
	}
	
	/**
	 * A negative row counts from the end, so -1 moves to the last row, and 0 moves before the
	 * first row.
	 */
	public boolean Absolute(int row) throws SQLException
	{
		if (resultSet != null)
			return resultSet.absolute(row);
		else
			return false;
	}

	public boolean IsFirst() throws SQLException
	{
		if (resultSet != null)
			return resultSet.isFirst();
		else
			return false;
	}

	public boolean IsLast() throws SQLException
	{
		if (resultSet != null)
			return resultSet.isLast();
		else
			return false;
	}

	/**
	 * An offset of 0 keeps the current row; from row 5, an offset of -2 lands on row 3.
	 */
	public boolean Relative(int rowOffset) throws SQLException
	{
		if (resultSet != null)
			return resultSet.relative(rowOffset);
		else
			return false;
	}

	public boolean RowUpdated() throws SQLException
	{
		if (resultSet != null)
			return resultSet.rowUpdated();
		else
			return false;
	}

	public boolean RowInserted() throws SQLException
	{
		if (resultSet != null)
			return resultSet.rowInserted();
		else
			return false;
	}

	public boolean RowDeleted() throws SQLException
	{
		if (resultSet != null)
			return resultSet.rowDeleted();
		else
			return false;
	}

	/**
	 * The cursor must be on the insert row, reached through MoveToInsertRow, with values set by
	 * the Update methods first.
	 */
	public void InsertRow() throws SQLException
	{
		if (resultSet != null)
			resultSet.insertRow();
	}

	/**
	 * Writes the Update method changes made to the current row; if the cursor moves away first,
	 * those changes are lost.
	 */
	public void UpdateRow() throws SQLException
	{
		if (resultSet != null)
			resultSet.updateRow();
	}

	public void DeleteRow() throws SQLException
	{
		if (resultSet != null)
			resultSet.deleteRow();
	}

	public void RefreshRow() throws SQLException
	{
		if (resultSet != null)
			resultSet.refreshRow();
	}

	public void CancelRowUpdates() throws SQLException
	{
		if (resultSet != null)
			resultSet.cancelRowUpdates();
	}

	public void MoveToInsertRow() throws SQLException
	{
		if (resultSet != null)
			resultSet.moveToInsertRow();
	}

	public void MoveToCurrentRow() throws SQLException
	{
		if (resultSet != null)
			resultSet.moveToCurrentRow();
	}

	public void UpdateString(String columnName, String x) throws SQLException
	{
		if (resultSet != null)
			resultSet.updateString( columnName, x );
	}

	/**
	 * Coerces the script value with Rhino's coerceType to the Java type that the column's recorded
	 * type needs, then calls the matching JDBC updater. A name missing from columnTypes makes the
	 * unboxing throw NullPointerException to the caller. Changes reach the database only after
	 * UpdateRow or InsertRow.
	 */
	public void UpdateObject(String columnName, Object x) throws SQLException
	{
		if (resultSet != null)
		{
		
			switch ( ((Integer)this.columnTypes.get(columnName)).intValue() )
			{
				case Types.BIT: 
					{
						Boolean v = (Boolean)NativeJavaObject.coerceType(Boolean.class, x);
						resultSet.updateBoolean(columnName, v.booleanValue() );
						break;
					}
				
				case Types.TINYINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					{
						Integer v = (Integer)NativeJavaObject.coerceType(Integer.class, x);
						resultSet.updateInt(columnName, v.intValue() );
						break;
					}

				case Types.BIGINT:
					{
						Number v = (Number)NativeJavaObject.coerceType(Number.class, x);
						resultSet.updateLong(columnName, v.longValue() );
						break;
					}

				// Binary columns need an OZBinary argument, whose whole stream is read into a byte
				// array.
				case Types.BINARY:
				case Types.BLOB :
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					{
						OZBinary v = (OZBinary)x;
						byte[] bytes = StreamUtil.readAllBytes( v.GetInputStream() );
						resultSet.updateBytes(columnName, bytes );
						break;
					}

				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					{
						String v = (String)NativeJavaObject.coerceType(String.class, x);
						resultSet.updateString(columnName, v );
						break;
					}

				case Types.DECIMAL:
				case Types.NUMERIC:
					{
						Double v = (Double)NativeJavaObject.coerceType(Number.class, x);
						resultSet.updateString(columnName, v.toString() );
						break;
					}

				case Types.FLOAT:
				case Types.DOUBLE:
					{
						Number v = (Number)NativeJavaObject.coerceType(Number.class, x);
						resultSet.updateDouble(columnName, v.doubleValue() );
						break;
					}

				case Types.REAL:
					{
						Number v = (Number)NativeJavaObject.coerceType(Number.class, x);
						resultSet.updateFloat(columnName, v.floatValue() );
						break;
					}

				// Script Dates are coerced to java.util.Date and rebuilt as the SQL type from
				// their epoch milliseconds.
				case Types.DATE:
					{
						java.util.Date v = (java.util.Date)NativeJavaObject.coerceType(java.util.Date.class, x);
						resultSet.updateDate(columnName, new Date( v.getTime() ) );
						break;
					}


				case Types.TIME:
					{
						java.util.Date v = (java.util.Date)NativeJavaObject.coerceType(java.util.Date.class, x);
						resultSet.updateTime(columnName, new Time( v.getTime() ) );
						break;
					}

				case Types.TIMESTAMP:
					{
						java.util.Date v = (java.util.Date)NativeJavaObject.coerceType(java.util.Date.class, x);
						resultSet.updateTimestamp(columnName, new Timestamp(v.getTime()) );
						break;
					}
					
				// Passes the text as a Reader, with its char count as the length.
				case Types.CLOB:
					{
						String v = (String)NativeJavaObject.coerceType(String.class, x);
						StringReader r = new StringReader( v );
						resultSet.updateCharacterStream(columnName, r, v.length() );
						
						break;
					}
					
				default:
					{
						String v = (String)NativeJavaObject.coerceType(String.class, x);
						resultSet.updateString(columnName, v );
						break;
					}
			}
		}
	}
	
}
