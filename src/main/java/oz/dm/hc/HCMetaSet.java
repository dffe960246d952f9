/*
 * Holds a data set's field descriptions as two arrays, data fields and calculated fields, and
 * moves them to and from OZData streams. Read first turns the protocol name into a code, then
 * reads a count and that many field records for the data array, then the same for the calc array.
 * Write emits the two counts in the same order, each followed by every field's own Write output.
 * readField picks the concrete BasicField class: kind 2 becomes an HCCalculatedField, and any
 * other kind has its type code mapped by createDataField or createCalcField depending on the
 * protocol code. PrintInfo and ToString render the arrays for display.
 */
package oz.dm.hc;

import java.io.IOException;
import java.io.PrintStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class HCMetaSet
{
	/**
	 * Null until set or read; Read replaces both arrays with non-null ones, which are empty when
	 * the stream's count is zero.
	 */
	private BasicField[] dataFields = null;
	private BasicField[] calcFields = null;

	public void SetDataFields( BasicField[] dataFields )
	{
		this.dataFields = dataFields;
	}

	public void SetCalcFields( BasicField[] calcFields )
	{
		this.calcFields = calcFields;
	}

	public BasicField[] GetDataFields()
	{
		return  this.dataFields;
	}

	public BasicField[] GetCalcFields()
	{
		return this.calcFields;
	}

	/**
	 * Used when the protocol is not "ByteArraySet": every numeric and date/time code becomes
	 * BasicStringField2, binary codes become BasicBinaryField, and character codes or any unlisted
	 * code fall through to BasicStringField.
	 */
	private BasicField createDataField( int fieldKind, int fieldType )
	{
		switch( fieldType )
		{
			case java.sql.Types.BIT            :
			case java.sql.Types.TINYINT        :
			case java.sql.Types.BIGINT         :
			case java.sql.Types.NUMERIC        :
			case java.sql.Types.DECIMAL        :
			case java.sql.Types.INTEGER        :
			case java.sql.Types.SMALLINT       :
			case java.sql.Types.FLOAT          :
			case java.sql.Types.REAL           :
			case java.sql.Types.DOUBLE         :
			case java.sql.Types.DATE           :
			case java.sql.Types.TIME           :
			case java.sql.Types.TIMESTAMP      :
				return  new BasicStringField2( fieldKind, fieldType );

			case java.sql.Types.BINARY         :
			case java.sql.Types.VARBINARY      :
			case java.sql.Types.LONGVARBINARY  :
			case java.sql.Types.BLOB           :
				return  new BasicBinaryField( fieldKind, fieldType );

			case java.sql.Types.LONGVARCHAR    :
			case java.sql.Types.CHAR           :
			case java.sql.Types.VARCHAR        :
			case java.sql.Types.CLOB           :
			default                            :
				return  new BasicStringField( fieldKind, fieldType );
		}
	}
	/**
	 * Used for the "ByteArraySet" protocol and picks a typed class per code; for example INTEGER
	 * yields BasicIntField here but BasicStringField2 in createDataField. NUMERIC and DECIMAL
	 * still become BasicStringField2, and unknown codes become BasicStringField.
	 */
	private BasicField createCalcField( int fieldKind, int fieldType )
	{
		switch( fieldType )
		{
			case java.sql.Types.BIT            :
				return  new BasicBooleanField( fieldKind, fieldType );

			case java.sql.Types.TINYINT        :
			case java.sql.Types.SMALLINT       :
				return  new BasicSmallField( fieldKind, fieldType );

			case java.sql.Types.BIGINT         :
				return  new BasicLongField( fieldKind, fieldType );

			case java.sql.Types.BINARY         :
			case java.sql.Types.VARBINARY      :
			case java.sql.Types.LONGVARBINARY  :
			case java.sql.Types.BLOB           :
				return  new BasicBinaryField( fieldKind, fieldType );

			case java.sql.Types.CHAR           :
			case java.sql.Types.VARCHAR        :
			case java.sql.Types.LONGVARCHAR    :
			case java.sql.Types.CLOB           :
				return  new BasicStringField( fieldKind, fieldType );

			case java.sql.Types.NUMERIC        :
			case java.sql.Types.DECIMAL        :
				return  new BasicStringField2( fieldKind, fieldType );

			case java.sql.Types.INTEGER        :
				return  new BasicIntField( fieldKind, fieldType );

			case java.sql.Types.DOUBLE         :
			case java.sql.Types.FLOAT          :
				return  new BasicDoubleField( fieldKind, fieldType );

			case java.sql.Types.REAL           :
				return  new BasicFloatField( fieldKind, fieldType );

			case java.sql.Types.DATE           :
				return  new BasicDateField( fieldKind, fieldType );

			case java.sql.Types.TIME           :
				return  new BasicTimeField( fieldKind, fieldType );

			case java.sql.Types.TIMESTAMP      :
				return  new BasicTimestampField( fieldKind, fieldType );

			default                            :
				return  new BasicStringField( fieldKind, fieldType );
		}
	}

	/**
	 * Each field record is read as an int kind, an int java.sql.Types code, a UTF2 name and a
	 * boolean kept as the parameter flag, so the stream's writer must use exactly this order.
	 */
	private BasicField readField( OZDataInputStream dis, int protocol )
	throws IOException
	{
		int fieldKind = dis.readInt();
		int fieldType = dis.readInt();
		String fieldName = dis.readUTF2();
		boolean isAttribute = dis.readBoolean();

		// kind 2 is a calculated field followed by its expression
		if( fieldKind == 2 )
		{

			String calc_expression = dis.readUTF2();
			HCCalculatedField calcField = new HCCalculatedField(fieldType);
			calcField.setExpression(calc_expression);
			calcField.setFieldName(fieldName);
			calcField.setIsParameter(isAttribute);
			return  calcField;
		}

		BasicField field = null;
		// Example: Read maps "ByteArraySet" to code 1, so a plain REAL field becomes
		// BasicFloatField through createCalcField; any other protocol gives code 2 and the same
		// field becomes BasicStringField2.
		if( protocol == 2 )
			field = createDataField( fieldKind, fieldType );
		else
			field = createCalcField( fieldKind, fieldType );

		// Only non-calculated fields reach here; the calculated branch above sets its own name and
		// flag.
		field.setFieldName(fieldName);
		field.setIsParameter(isAttribute);
		return  field;
	}

	/**
	 * protocol must be non-null because equals is called on it, and a negative count read from the
	 * stream makes the array allocation throw NegativeArraySizeException.
	 */
	public void Read( OZDataInputStream dis, String protocol )
	throws IOException
	{
		int protocolCode;
		if( protocol.equals( "ByteArraySet" ) )
			protocolCode = 1;
		else
			protocolCode = 2;

		// Data fields come first and calculated fields second, matching the order Write uses.
		int dataFieldCount = dis.readInt();
		if( dataFieldCount != 0 )
		{
			dataFields = new BasicField[dataFieldCount];
			for( int i = 0; i < dataFieldCount; i++ )
				dataFields[i] = readField( dis, protocolCode );
		}
		else  dataFields = new BasicField[0];

		int calcFieldCount = dis.readInt();
		if( calcFieldCount != 0 )
		{
			calcFields = new BasicField[calcFieldCount];
			for( int i = 0; i < calcFieldCount; i++ )
				calcFields[i] = readField( dis, protocolCode );
		}
		else  calcFields = new BasicField[0];
	}


	/**
	 * A null array is written as count 0, which Read turns back into an empty array rather than
	 * null.
	 */
	public void Write( OZDataOutputStream dos )
	throws IOException
	{
		if( dataFields != null )
		{
			dos.writeInt( dataFields.length );
			for( int i = 0; i < dataFields.length; i++ )
				dataFields[i].Write(dos);
		}
		else  dos.writeInt(0);

		if( calcFields != null )
		{
			dos.writeInt( calcFields.length );
			for( int i = 0; i < calcFields.length; i++ )
				calcFields[i].Write(dos);
		}
		else  dos.writeInt(0);
	}


	/**
	 * A null array is skipped without a heading, while an empty array still prints its heading.
	 */
	public void PrintInfo( PrintStream stream )
	{
		stream.println();
		stream.println("<< Meta Data Info >>");

		if( dataFields != null )
		{
			stream.println("<< data field info >>");
			for( int i = 0; i < dataFields.length; i++ )
				dataFields[i].PrintInfo(stream);
		}

		if( calcFields != null )
		{
			stream.println("<< calc field info >>");
			for( int i = 0; i < calcFields.length; i++ )
				calcFields[i].PrintInfo(stream);
		}
		stream.println();
	}

	/**
	 * Builds a display string using <BR> as the line break, with a heading for each non-null
	 * array.
	 */
	public String ToString()
	{
		String str = new String();
		str = str.concat("<< Meta Data Info >>");
		str = str.concat("<BR>");
		if( dataFields != null )
		{
			str = str.concat("<< data field info >>");
			str = str.concat("<BR>");
			for( int i = 0; i < dataFields.length; i++ );
		}
		if( calcFields != null )
		{
			str = str.concat("<< calc field info >>");
			str = str.concat("<BR>");
			for( int i = 0; i < calcFields.length; i++ );
		}
		str = str.concat("<BR>");
		return str;
	}
}
