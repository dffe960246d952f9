/*
 * Exposes an HCAbstractDataSet through the JDBC ResultSet interface by extending
 * AbstractResultSet. next and first move the data set's own cursor. Each getter looks a column up
 * by name with getField, records its null state for wasNull, and converts through the HCField. A
 * missing column throws SQLException, and bind or I/O failures from the data set are rethrown as
 * SQLException. getMetaData builds a ResultSetMetaSkeleton from the data set's field list, and
 * close drops the data set reference.
 */
package oz.dm.hc;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import oz.dm.OZBindException;
import oz.uds.AbstractResultSet;
import oz.uds.ResultSetMetaSkeleton;

public final class HCResultSet extends AbstractResultSet
{
	private HCAbstractDataSet dataSet;
	/**
	 * Null state of the last column read by a getter that found its column; a lookup that throws
	 * leaves it unchanged, so wasNull still describes the earlier column.
	 */
	private boolean lastWasNull;

	public HCResultSet( HCAbstractDataSet ds )
	{
		dataSet = ds;
	}

	public boolean next() throws SQLException
	{
		try
		{
			return  dataSet.next();
		}
		catch( OZBindException bme )
		{
			// The stack trace is printed here, and the caller receives only the bind exception's
			// messages inside a new SQLException.
			bme.printStackTrace();
			throw new SQLException( bme.getMessages() );
		}
	}

	public String getString( String name ) throws SQLException
	{
		// Each getter follows this pattern: the value comes from the row most recently read into
		// the data set's fields, and the field's own conversion decides what a null column
		// returns.
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getString();
	}

	public boolean getBoolean( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getBoolean();
	}

	public byte getByte( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getByte();
	}

	public short getShort( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getShort();
	}

	public int getInt( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getInt();
	}

	public long getLong( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getLong();
	}

	public float getFloat( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getFloat();
	}

	public double getDouble( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getDouble();
	}

	public BigDecimal getBigDecimal( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		// Builds the value by parsing the field's string form, so a non-numeric field
		// throws NumberFormatException.
		if( lastWasNull )  return null;
		return  new BigDecimal(field.getString());
	}

	public BigDecimal getBigDecimal( String name, int scale) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		// A null column returns null before any parsing, so the string form is parsed only for
		// non-null values.
		if( lastWasNull )  return null;
		return  new BigDecimal(field.getString());
	}

	public Date getDate( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		// The date is returned as the field gives it even for a null column; callers use wasNull
		// to tell the cases apart.
		return  field.getDate();
	}

	public Time getTime( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getTime();
	}

	public Timestamp getTimestamp( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getTimestamp();
	}

	public Blob getBlob( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  null;
	}

	public Clob getClob( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  null;
	}

	public InputStream getBinaryStream( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		return  field.getInputStream();
	}

	public Reader getCharacterStream( String name ) throws SQLException
	{
		HCField field = dataSet.getField(name);
		if( field == null )  throw new SQLException("There is no column has name '" + name + "'");
		lastWasNull = field.isNull();
		// toCharArray copies the string, so the reader keeps this row's text after the cursor
		// moves on.
		return  new CharArrayReader(field.getString().toCharArray());
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		// Names and type names follow the order of the data set's field array, and
		// ResultSetMetaSkeleton.typeName maps each field's type code to a name.
		HCField fields[] = dataSet.getFields();
		int len = fields.length;
		String names[] = new String[len];
		String types[] = new String[len];
		for( int i = 0; i < len; i++ )
		{
			names[i] = fields[i].getFieldName();
			types[i] = ResultSetMetaSkeleton.typeName( fields[i].getFieldType() );
		}
		return  new ResultSetMetaSkeleton( names, types );
	}

	public void close() throws SQLException
	{
		try
		{
			// If Close throws, the SQLException is raised before dataSet is cleared, so the
			// reference is kept; after a normal close, any further call on this object finds
			// dataSet null.
			dataSet.Close();
		}
		catch( IOException e )
		{
			throw new SQLException("file close exception");
		}
		dataSet = null;
	}

	public boolean first() throws SQLException
	{	
		// Reports true whatever the data set's state; for an HCRTDataSet this only resets the
		// cursor to 0, and the next call to next reads the first row.
		dataSet.first();
		return true;
	}

	public boolean wasNull() throws SQLException
	{
		// Meaningful only after a getter has run; before any getter it returns false.
		return  lastWasNull;
	}
}
