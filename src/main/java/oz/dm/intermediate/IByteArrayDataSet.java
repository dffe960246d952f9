/*
 * Serializes single column values, taken either from a plain Java object or from the current row
 * of an OZResultSet, into an OZDataOutputStream using a binary layout chosen by the java.sql.Types
 * code. Each fillData call delegates to the matching fillDataRealTime method with the inherited
 * oStream. The realtime methods switch on the type, write a null marker or the value, and hand
 * back a Java form of the value or null. Static settings read once at class load decide whether
 * values pass through the security data-field converter and whether binary images are re-encoded
 * into another format through ImageIO. Date, time and timestamp values may also be shifted by a
 * time-zone offset obtained reflectively through a shared, lazily cached Method.
 */
package oz.dm.intermediate;

import com.ralreto.jdbc.OZResultSet;
import com.ralreto.log4oz.OZLog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.TimeZone;

import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IUserSecurityDataField;
import oz.server.ResourceManager;
import oz.util.AppenderLoader;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Writes each column value to an OZDataOutputStream in a fixed binary layout chosen by the SQL type.
 * Values may be passed through the configured security converter on the way.
 */
public final class IByteArrayDataSet extends IDataSet
{

	/**
	 * Logger passed to the security converter on every conversion call and used for the warnings
	 * and debug traces below; its name is the framework log version prefix plus the class path.
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".dm.intermediate.IByteArrayDataSet");
	public static final java.lang.String PROTOCOL_NAME = "ByteArraySet";

	/**
	 * Input and output file formats from the data-bind settings. Binary columns are
	 * image-converted only when AppenderLoader.swapBytes is on and these two differ, ignoring
	 * case. Both start as empty strings, and they stay empty when ResourceManager has no instance.
	 */
	private static String bindInfoPrimary = "";
	private static String imageFormatName = "";
	/**
	 * Read by every fill method. It is true only when the security policy manager reports
	 * data-field security enabled, and then securityDataField holds the converter those methods
	 * call.
	 */
	private static boolean securityConvertEnabled = false;
	private static IUserSecurityDataField securityDataField = null;
	static {
		// Any Throwable while reading the configuration resets all four settings, so security
		// conversion stays off; the two format strings become null in that case rather than empty.
		try {
			if ( ResourceManager.getInstance() != null ) {
				bindInfoPrimary = ResourceManager.getInstance().getDataBindInfoManager().getInputFileFormat();
				imageFormatName = ResourceManager.getInstance().getDataBindInfoManager().getOutputFileFormat();
				if ( ResourceManager.getInstance().getSecurityPolicyManagerEx().isSecurityDataFieldEnabled() ) {
					securityConvertEnabled = true;
					securityDataField = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSecurityDataField();
				}
			}
		} catch( Throwable e ){
			bindInfoPrimary = null;
			imageFormatName = null;
			securityConvertEnabled = false;
			securityDataField = null;
		}
	}
	
	/**
	 * Reflective handle to getOffsets(long, int[]). It is looked up on the runtime class of the
	 * default TimeZone the first time a date, time or timestamp column is offset-adjusted, then
	 * reused by all three cases and shared across instances.
	 */
	private static Method getOffsetsMethod = null; 

	@Override
	public int GetDataSetType(){
		// Constant type code 1 reported for this data set kind.
		return 1;
	}

	@Override
	public String GetProtocolName(){
		return PROTOCOL_NAME;
	}

	@Override
	public Object fillData( Object obj, String columnName, int appSqlType, boolean convert ) throws SQLException, IOException {

		// Writes to the data set's own oStream; callers that need a different target call
		// fillDataRealTime directly.
		return fillDataRealTime( oStream, obj, columnName, appSqlType, convert );
	}

	@Override
	public Object fillDataRealTime( OZDataOutputStream outputStream, Object obj, String columnName, int appSqlType, boolean convert ) throws SQLException, IOException {

		// Epoch milliseconds written for the date-like cases. It stays 0 when a string cannot be
		// parsed, so an unparseable date is written as 0 rather than as the Long.MIN_VALUE null
		// marker.
		long tmpTime = 0;
		// Keeps the value as it was before security conversion; only the date branches refer to
		// it.
		Object origObj = obj;

		// converting Data
		if ( securityConvertEnabled && convert) {
			// Conversion happens before the type switch, so the converter sees the raw object and
			// everything below works on its result, including a null it returns.
			obj = securityDataField.convert( cat, request, ozconn, obj, columnName, appSqlType);
		}

		switch( appSqlType ){
			case Types.BIGINT:{	

				// BIGINT layout is a boolean null flag followed by an eight-byte long only when
				// the flag is false.
				if( obj == null ){
					// pass null
					outputStream.writeBoolean( true );	
					return null;
				}

				// Parsing is not guarded here: text that is not a whole number in long range
				// throws NumberFormatException out of this method, and nothing is written for the
				// field.
				Long tmpLong = Long.parseLong( obj.toString() );

				// pass Long
				outputStream.writeBoolean( false );
				outputStream.writeLong( tmpLong.longValue() );

				return tmpLong;
			}
			// TINYINT 를 int 형식으로 변환
			case Types.TINYINT:
			case Types.SMALLINT:{

				// TINYINT and SMALLINT carry no null flag: null is written as Integer.MIN_VALUE in
				// the four-byte slot, so the reader has to treat that value as null.
				if( obj == null ){
					// pass null
					outputStream.writeInt( Integer.MIN_VALUE );
					return null;
				}

				Integer tmpInt = new Integer( 0 );
				// Text that does not parse as an int, such as "12.5" or "abc", is silently written
				// as 0.
				try{ tmpInt = Integer.parseInt( obj.toString() ); }catch( Exception e ){}

				// pass Integer
				outputStream.writeInt( tmpInt.intValue() );

				return tmpInt;
			}

			case Types.DECIMAL:
			case Types.NUMERIC:{
				java.lang.String strDec = "";
				// DECIMAL and NUMERIC carry no flag either; null is sent as an empty UTF2 string
				// and the method returns null.
				if ( obj == null ) {
					// pass null
					outputStream.writeUTF2( strDec );	
					return null;
				} else {
					// The text is trimmed and passed through the inherited getNumericDecimalValue
					// before writing, and that result is what the caller gets back.
					strDec = getNumericDecimalValue(obj.toString().trim() );
					outputStream.writeUTF2( strDec );
				}
				return strDec;
			}

			case Types.INTEGER:{
				Integer tmpInt = new Integer( 0 );
				// Parsing runs before the null check. For a null obj the toString call throws, the
				// catch swallows it, and the null branch below then writes the flag, so the
				// default 0 is never written for null.
				try{ tmpInt = Integer.parseInt( obj.toString() ); }catch( Exception e ){}

				if( obj == null ){
					// pass null
					outputStream.writeBoolean( true );	
					return null;
				}

				// pass Integer
				outputStream.writeBoolean( false );
				outputStream.writeInt( tmpInt.intValue() );

				return tmpInt;
			}

			case Types.DOUBLE:
			case Types.FLOAT:{
				Double tmpDouble = new Double( 0 );
				// Same order as INTEGER: an unparseable value becomes 0.0, and null is caught by
				// the check that follows.
				try{ tmpDouble = Double.valueOf( obj.toString() ); }catch( Exception e ){}

				if( obj == null ){
					// pass null
					outputStream.writeBoolean( true );	
					return null;
				}

				// pass Double
				outputStream.writeBoolean( false );
				outputStream.writeDouble( tmpDouble.doubleValue() );

				return tmpDouble;
			}
			case Types.REAL:{
				if( obj == null ){
					// pass null
					outputStream.writeBoolean( true );	
					return null;
				}

				// Unlike DOUBLE, parsing is unguarded, so non-numeric text throws
				// NumberFormatException before anything is written.
				Float tmpFloat = Float.valueOf( obj.toString() );

				// pass Float
				outputStream.writeBoolean( false );
				outputStream.writeFloat( tmpFloat.floatValue() );

				return tmpFloat;
			}
			case Types.BIT:{			
				boolean tmp = false;
				// BIT has no null flag: only the exact text "true" gives true, so null, "TRUE" or
				// "1" are all written as false.
				if ( obj != null && obj.toString().equals("true") ) tmp = true;
				outputStream.writeBoolean( tmp );
				return new Boolean( tmp );
			}
			case Types.TIMESTAMP:{
				
				if( obj == null ){
					// pass null
					outputStream.writeLong( Long.MIN_VALUE );
					return null;
				}
				
				// java.sql.Timestamp, Date and Time all extend java.util.Date, so any of them, or
				// a plain Date, is taken straight from its epoch milliseconds.
				if ( obj instanceof Date ){
					tmpTime = ((Date)obj).getTime();
					obj = new Timestamp( tmpTime );
				} else { 
					try{
						// Other values go through the deprecated Date.parse on their text. If it
						// throws, the debug log records it, obj keeps the unparsed value and
						// tmpTime stays 0.
						obj = new Timestamp( Date.parse( obj.toString() ) );
						if( obj == null ){
							obj = origObj; // org 객체를 넣어준다.
						}else{
							tmpTime = ((Timestamp)obj).getTime();
						}
					}
					catch( Exception ne ){
						
						cat.debug("can't convert '"+ obj.toString() +"' to Timestamp", ne);
					}
				}
				// Written unconditionally, so the slot is eight bytes whether or not parsing
				// succeeded.
				outputStream.writeLong( tmpTime );	
				// The return value is text. For a converted value it is Timestamp's yyyy-mm-dd
				// hh:mm:ss.fffffffff form; after a failed parse it is the original text.
				return obj.toString();
			}
			case Types.DATE:{
				if( obj == null ){
					// pass null
					outputStream.writeLong( Long.MIN_VALUE );
					return null;
				}
				// Same pattern as TIMESTAMP, but the returned string is java.sql.Date's yyyy-mm-dd
				// form, which drops the time of day even though the full milliseconds are written.
				if ( obj instanceof Date ){
					tmpTime = ((Date)obj).getTime();
					obj = new java.sql.Date( tmpTime );
				} else { 
					try {
						obj = new java.sql.Date( Date.parse( obj.toString() ) );
						if( obj == null ){
							obj = origObj; // org 객체를 넣어준다.
						}else{
							tmpTime = ((Date)obj).getTime();
						}
					}
					catch( Exception ne ){
						cat.debug("can't convert '"+ obj.toString() +"' to Timestamp", ne);
					}
				}
				outputStream.writeLong( tmpTime );	
				return obj.toString();
			}
			case Types.TIME:{
				if( obj == null ){
					// pass null
					outputStream.writeLong( Long.MIN_VALUE );
					return null;
				}
				// Same pattern again; the returned text is java.sql.Time's hh:mm:ss form, while
				// the written long keeps the full milliseconds.
				if ( obj instanceof Date ){
					tmpTime = ((Date)obj).getTime();
					obj = new java.sql.Time( tmpTime );
				} else { 
					try{
						obj = new java.sql.Time( Date.parse( obj.toString() ) );
						if( obj == null ){
							obj = origObj; // org 객체를 넣어준다.
						}else{
							tmpTime = ((Time)obj).getTime();
						}
					}catch( Exception ne ){
						cat.debug("can't convert '"+ obj.toString() +"' to Timestamp", ne);
					}
				}
				outputStream.writeLong( tmpTime );	
				return obj.toString();
			}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:{
				InputStream tmpIs = null;
				
				// Binary types from a plain object: null is written as an int 0. A value is turned
				// into the UTF-8 bytes of its toString and copied by DumpStream. The caller gets
				// null back in both cases.
				if( obj == null ){
					// null: send 0
					outputStream.writeInt( 0 );
					return null;
				}else{
					tmpIs = new ByteArrayInputStream( obj.toString().getBytes( "UTF8" ) );
					DumpStream( outputStream, -1L, tmpIs );
				}
				return null;
			}
			case Types.CLOB:{
				if( obj == null ){

					outputStream.writeBoolean( true );
					return null;

				}else{
					// CLOB text is streamed through DumpReader together with its length in chars;
					// a null value is marked with a single true boolean instead.
					Reader reader = new CharArrayReader( obj.toString().toCharArray() );
					DumpReader( outputStream, obj.toString().length(), reader );

				}
				return null;
			}
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:{
				// Character types are written as a boolean null flag, then the encoded text as
				// UTF2 when present. The returned string is the encoded one, not the input.
				java.lang.String strVarChar = ( obj == null ) ? null : obj.toString();

				if ( strVarChar == null ) {
					// pass null
					outputStream.writeBoolean( true );
					return null;
				}
				strVarChar = encode( strVarChar );
				outputStream.writeBoolean( false );
				outputStream.writeUTF2( strVarChar );	
				return strVarChar;
			}
			case Types.ARRAY:
			case Types.DISTINCT:
			case Types.NULL:
			case Types.OTHER:
			case Types.REF:
			case Types.STRUCT:
			default:{		
				if ( obj == null ) {
					// pass null
					outputStream.writeBoolean( true );
					return null;
				}
				// Every other type code, including ARRAY and STRUCT, is flattened to its toString
				// text and written exactly like VARCHAR.
				java.lang.String strVarChar = encode( obj.toString() );
				outputStream.writeBoolean( false );
				outputStream.writeUTF2( strVarChar );	
				return strVarChar;				
			}
		}
	}

	@Override
	public Object fillData( OZResultSet rs, String columnName, int appSqlType, boolean convert) throws SQLException, IOException {	

		// Reads from the current row of rs; the cursor must already be positioned, since each case
		// calls the column getters directly.
		return fillDataRealTime( oStream, rs, columnName, appSqlType, convert );
	}

	@Override
	public Object fillDataRealTime( OZDataOutputStream outputStream, OZResultSet rs, String columnName, int appSqlType, boolean convert) throws SQLException, IOException {

		// In each case below the column getter is called before rs.wasNull, because wasNull
		// reports on the most recent getter; reversing them would test the previous column.
		switch( appSqlType ){
			case Types.BIGINT:
			{			
				long tmpLong = rs.getLong( columnName );
				if( rs.wasNull() ){
					// pass null
					outputStream.writeBoolean( true );
					return null;
				}
				
				// The converter runs only on non-null values and gets a boxed copy. If it throws
				// or returns something that is not a Long, the warning is logged and the
				// unconverted value is written.
				if ( convert && securityConvertEnabled ) {
					try {
						tmpLong = (Long)securityDataField.convert(cat, request, ozconn, new Long(tmpLong), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}

				// pass Long
				outputStream.writeBoolean( false );
				outputStream.writeLong( tmpLong );

				return new Long( tmpLong );
			}
			// TINYINT 를 int 형식으로 변환
			case Types.TINYINT:
			case Types.SMALLINT:
			{	
				// Same sentinel layout as the object path: Integer.MIN_VALUE stands for null, with
				// no flag.
				int tmpInt = rs.getInt( columnName );
				if( rs.wasNull() ){
					// pass null
					outputStream.writeInt( Integer.MIN_VALUE );
					return null;
				}
				
				if ( convert && securityConvertEnabled ) {
					try {
						tmpInt = (Integer)securityDataField.convert(cat, request, ozconn, new Integer(tmpInt), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}

				// pass Integer
				outputStream.writeInt( tmpInt );

				return new Integer( tmpInt );
			}
			case Types.DECIMAL:
			case Types.NUMERIC:
			{
				java.lang.String strDec = "";

				strDec = rs.getString(columnName);
				// A null DECIMAL is written as an empty UTF2 string, matching the object path.
				if( strDec == null || rs.wasNull() ){
					outputStream.writeUTF2( "" );	
					return null;
				} else {
					
					if ( convert && securityConvertEnabled ) {
						try {
							// Here a conversion failure is not ignored: an empty string is written
							// and null returned, so the field never carries the unconverted value.
							strDec = securityDataField.convert(cat, request, ozconn, new String(strDec), columnName, appSqlType).toString();
						} catch( Exception e ){ cat.warn(e.getMessage()); outputStream.writeUTF2( "" ); return null; }
					}
					
					strDec = getNumericDecimalValue( strDec.trim() );
					outputStream.writeUTF2( strDec );
				}
				
				return strDec;
			
			}

			
			case Types.INTEGER:
			{			
				int tmpInt = rs.getInt( columnName );
				
				if( rs.wasNull() ){
					outputStream.writeBoolean( true );
					return null;
				}
				
				if ( convert && securityConvertEnabled ) {
					try {
						tmpInt = (Integer)securityDataField.convert(cat, request, ozconn, new Integer(tmpInt), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}
				
				outputStream.writeBoolean( false );
				outputStream.writeInt( tmpInt );

				return new Integer( tmpInt );
			}
			case Types.BIT:
			{
				// JDBC getBoolean returns false for SQL NULL, and no wasNull check follows, so a
				// null BIT is written as false.
				boolean tmp = rs.getBoolean( columnName );
				outputStream.writeBoolean( tmp );
				return new Boolean( tmp );
			}
			case Types.DOUBLE:
			case Types.FLOAT:
			{
				double tmpDouble = rs.getDouble( columnName );

				if( rs.wasNull() ){
					// pass null
					outputStream.writeBoolean( true );	
					return null;
				}
				
				if ( convert && securityConvertEnabled ) {
					try {
						// A cast failure or converter error keeps the original double, as for the
						// integer types.
						tmpDouble = (Double)securityDataField.convert(cat, request, ozconn, new Double(tmpDouble), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}

				// pass Double
				outputStream.writeBoolean( false );
				outputStream.writeDouble( tmpDouble );

				return new Double( tmpDouble );
			}
			case Types.REAL:{
				float tmpFloat = rs.getFloat( columnName );

				if( rs.wasNull() ){
					// pass null
					outputStream.writeBoolean( true );	
					return null;
				}
				
				if ( convert && securityConvertEnabled ) {
					try {
						tmpFloat = (Float)securityDataField.convert(cat, request, ozconn, new Float(tmpFloat), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}

				// pass Float
				outputStream.writeBoolean( false );
				outputStream.writeFloat( tmpFloat );

				return new Float( tmpFloat );
			}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:{

				try{
					// Wrapped in DataInputStream so the first four bytes can be read as two
					// big-endian shorts for header detection.
					DataInputStream tmpIs = new DataInputStream( rs.getBinaryStream( columnName ) );

					if( rs.wasNull() ){

						// A SQL NULL is handed to DumpStream as a null stream with length -1.
						DumpStream( outputStream, -1L, null );
						return null;

					}else{

						// read the first four bytes to detect a BMP or little-endian TIFF header
						short tmpShort = 0; 
						short tmpShort2 = 0;
						boolean bImgConvert = false;
						// Header bytes are read only when swapBytes is set and the two formats
						// differ. Otherwise both shorts stay 0, the image test below cannot match,
						// and the stream is passed through. A column shorter than four bytes makes
						// readShort throw EOFException, and the outer catch then writes the null
						// form.
						if( AppenderLoader.swapBytes && !bindInfoPrimary.equalsIgnoreCase(imageFormatName) ) {
							bImgConvert = true;
							tmpShort = tmpIs.readShort();
							tmpShort2 = tmpIs.readShort();
						}	
						
						// For example, a stream starting with bytes 42 4D gives tmpShort 0x424d,
						// and one starting 49 49 2A 00 gives 0x4949 and 0x2a00.
						if( tmpShort == 0x424d || (tmpShort == 0x4949 && tmpShort2 == 0x2a00) ) { 

							try{						

								// The four bytes already consumed are written back first, so the
								// buffer holds the complete column before it is decoded.
								ByteArrayOutputStream out = new ByteArrayOutputStream(); 
								DataOutputStream dos = new DataOutputStream( out );
								dos.writeShort( tmpShort );
								dos.writeShort( tmpShort2 );
								dos.flush();						

								StreamUtil.copyStream( tmpIs, dos );
								dos.flush();

								tmpIs.close();

								// byte[] 를 InputStream으로
								InputStream oMemIn = new ByteArrayInputStream( out.toByteArray() );

								dos.close();

								out.close();

								// ImageIO is reached through reflection. Its read returns null
								// when no registered reader can decode the data, and that null
								// then fails in convert or write, ending in the catch below.
								Class clazz = Class.forName("javax.imageio.ImageIO"); 
								Method method1 = clazz.getDeclaredMethod( "read", new Class[] {InputStream.class} ); 

								// File Read -> BufferedImage
								BufferedImage bi = (BufferedImage)method1.invoke( clazz, new Object[] {oMemIn} );						
								if( tmpShort == 0x4949 && tmpShort2 == 0x2a00) {
									// TIFF images are redrawn into a TYPE_INT_RGB image before
									// being written in imageFormatName.
									bi = convert( bi, BufferedImage.TYPE_INT_RGB );
								}
								
								// OutputStream 생성
								ByteArrayOutputStream bos = new ByteArrayOutputStream();

								// image Write
								Method method2 = clazz.getDeclaredMethod("write", new Class[] {RenderedImage.class, String.class, OutputStream.class}); 
								method2.invoke( clazz, new Object[] {bi, imageFormatName, bos} );	

								DumpStream( outputStream, -1L, new ByteArrayInputStream( bos.toByteArray() ) );
								
								return null;

							}catch( Throwable t ){
								cat.warn(t.getMessage());
								// The first stream has been consumed, so the fallback asks the
								// result set for the column's binary stream again and sends the
								// bytes unconverted.
								DumpStream( outputStream, -1L, rs.getBinaryStream( columnName) );
								return null;
							}

						}else{
							
							// Convert Setting
							if ( convert && securityConvertEnabled ) {
								// The converter needs the whole value, so the column is buffered
								// in memory, with the four header bytes restored when they were
								// read.
								ByteArrayOutputStream out = new ByteArrayOutputStream(); 
								DataOutputStream dos = new DataOutputStream( out );
								
								if ( bImgConvert ) {
									dos.writeShort( tmpShort );
									dos.writeShort( tmpShort2 );
									dos.flush();						
	
									StreamUtil.copyStream( tmpIs, dos );
									dos.flush();
	
									tmpIs.close();
								} else {
									StreamUtil.copyStream( tmpIs, dos );
								}

								ByteArrayInputStream oMemIn = null;
								try {
									oMemIn = new ByteArrayInputStream( out.toByteArray() );
									// The security converter receives the whole buffered column as
									// a stream, and its result is cast to InputStream. A
									// non-stream result lands in the catch, is logged, and an
									// empty value is written for this field.
									DumpStream( outputStream, 1L, (InputStream)securityDataField.convert(cat, request, ozconn, oMemIn, columnName, appSqlType) );
								} catch( Exception e ){ 
									DumpStream( outputStream, -1L, null );
									cat.warn(e.getMessage());
								}finally{
									dos.close();
	
									out.close();
									
									StreamUtil.closeQuietly( oMemIn );
								}
								
								return null;
							}else{
								// Without conversion, a stream whose header was read must be
								// rebuilt with those four bytes; an untouched stream is passed
								// straight on with length -1.
								if( bImgConvert ) {
									
									ByteArrayOutputStream out = new ByteArrayOutputStream(); 
									DataOutputStream dos = new DataOutputStream( out );
									dos.writeShort( tmpShort );
									dos.writeShort( tmpShort2 );
									dos.flush();						
		
									StreamUtil.copyStream( tmpIs, dos );
									dos.flush();
		
									tmpIs.close();

									// byte[] 를 InputStream으로
									InputStream oMemIn = new ByteArrayInputStream( out.toByteArray() );

									dos.close();

									out.close();
	
									DumpStream( outputStream, 1L, oMemIn );
								} else {
									DumpStream( outputStream, -1L, tmpIs );
								}
								
								// After the bytes are written, the column is read again as text
								// for the return value; any exception from getString is ignored
								// and null is returned.
								try{
									// Convert 설정된 필드들은 String 변환을 지원 하지 않음.
									return rs.getString(columnName);
								}
								catch( Exception ne ){}
							}
						}

						return null;
					}

				}catch( Exception e ){
					// Any exception from the stream handling, including a short header read,
					// writes the null form through DumpStream and is logged only at debug level.
					DumpStream( outputStream, -1L, null );
					cat.debug(e.getMessage(), e );
				}
				return null;
			}
			case Types.DATE:
			{
				java.sql.Date tmpDate = rs.getDate( columnName );
				
				if( tmpDate == null || rs.wasNull() ){
					// pass null
					outputStream.writeLong( Long.MIN_VALUE );
					return null;
				}
				
				//----------------------------------------------------
				// Type 별로 Convert 하고, TimeZone 별로 Offset 계산
				//----------------------------------------------------
				long timeValue = tmpDate.getTime();
								
				if ( convert && securityConvertEnabled ) {
					try {
						// Dates go to the converter as boxed epoch milliseconds, and a Long must
						// come back for the result to be used.
						timeValue = (Long)securityDataField.convert(cat, request, ozconn, new Long(timeValue), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}
				
				// When adjustOffsets is on, getOffsets is invoked on the default zone with the
				// value and a two-element array, and the array's second element is added. If it
				// comes back as 3600000, then 86400000 becomes 90000000. Any failure, including
				// the method not being found, leaves the value unchanged.
				if( AppenderLoader.adjustOffsets ){
					try{
						TimeZone defaultTimeZone = TimeZone.getDefault();
						
						int tmp[] = new int[2];
						if ( getOffsetsMethod == null ) getOffsetsMethod = defaultTimeZone.getClass().getMethod("getOffsets", new Class[] { long.class, int[].class } );
						getOffsetsMethod.invoke( defaultTimeZone, new Object[] {new Long(timeValue), tmp} );
						timeValue += tmp[1]; 
					}
					catch(Exception e){}
				}
				
				// pass Long originated by java.sql.Date
				outputStream.writeLong( timeValue );
				
				// The caller gets the Date object from the result set, not the converted or
				// shifted milliseconds that were written.
				return tmpDate;
			}
			case Types.TIME:
			{
				Time tmpTime = rs.getTime( columnName );

				if( tmpTime == null || rs.wasNull() ){
					// pass null
					outputStream.writeLong( Long.MIN_VALUE );
					return null;
				}
				
				//----------------------------------------------------
				// Type 별로 Convert 하고, TimeZone 별로 Offset 계산
				//----------------------------------------------------				
				long timeValue = tmpTime.getTime();
								
				if ( convert && securityConvertEnabled ) {
					try {
						timeValue = (Long)securityDataField.convert(cat, request, ozconn, new Long(timeValue), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}

				// Same offset adjustment as DATE, reusing the cached getOffsetsMethod.
				if( AppenderLoader.adjustOffsets ){
					try{
						TimeZone defaultTimeZone = TimeZone.getDefault();
						
						int tmp[] = new int[2];
						if ( getOffsetsMethod == null ) getOffsetsMethod = defaultTimeZone.getClass().getMethod("getOffsets", new Class[] { long.class, int[].class } );
						getOffsetsMethod.invoke( defaultTimeZone, new Object[] {new Long(timeValue), tmp} );
						timeValue += tmp[1];
					}
					catch(Exception e){}
				}
				
				// pass Long
				outputStream.writeLong( timeValue );
				
				return tmpTime;
			}
			case Types.TIMESTAMP:
			{
				Timestamp tmpTimestamp = rs.getTimestamp( columnName );
				
				if( tmpTimestamp == null || rs.wasNull() ){
					// pass null
					outputStream.writeLong( Long.MIN_VALUE );
					return null;
				}
				
				//----------------------------------------------------
				// Type 별로 Convert 하고, TimeZone 별로 Offset 계산
				//----------------------------------------------------
				long timeValue = tmpTimestamp.getTime();
								
				if ( convert && securityConvertEnabled ) {
					try {
						timeValue = (Long)securityDataField.convert(cat, request, ozconn, new Long(timeValue), columnName, appSqlType);
					} catch( Exception e ){ cat.warn(e.getMessage()); }
				}

				if( AppenderLoader.adjustOffsets ){
					try{
						TimeZone defaultTimeZone = TimeZone.getDefault();
						
						int tmp[] = new int[2];
						if ( getOffsetsMethod == null ) getOffsetsMethod = defaultTimeZone.getClass().getMethod("getOffsets", new Class[] { long.class, int[].class } );
						getOffsetsMethod.invoke( defaultTimeZone, new Object[] {new Long(timeValue), tmp} );
						timeValue += tmp[1];
					}
					catch(Exception e){}
				}

				//----------------------------------------------------
				// add milliseconds
				//----------------------------------------------------
      			if( (timeValue % 1000) == 0 ) {
					// Whole-second values get the millisecond part of the nanos added: with nanos
					// 123456789, the value 5000 becomes 5123. A value that already carries
					// milliseconds is left alone, so they are not added twice.
					timeValue += (tmpTimestamp.getNanos()/1000000);
      			}
				
				// pass Long originated by java.sql.Timestamp
				outputStream.writeLong( timeValue );
				
				return tmpTimestamp;
			}
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:{
				
				java.lang.String nchar = "";

				// getBytes() together with a false getNeedNotEncode() selects the raw-bytes path,
				// where the inherited encode(byte[]) builds the string; otherwise the driver's
				// getString result is encoded.
				if( getBytes() && !getNeedNotEncode() ){

					byte[] tmpBytes = rs.getBytes( columnName );
					
					if( tmpBytes == null || rs.wasNull() ){

						// pass null
						outputStream.writeBoolean( true );
						return null;

					}else{
						nchar = encode( tmpBytes );
						
						if ( convert && securityConvertEnabled ) {
							// Unlike the object path, encoding happens before security conversion.
							// A converter exception is not caught here; it propagates to the
							// caller before anything is written for this field.
							nchar = securityDataField.convert(cat, request, ozconn, nchar, columnName, appSqlType).toString();
						}
						
						outputStream.writeBoolean( false );
						outputStream.writeUTF2( nchar );
					}

				}else{
					nchar = rs.getString( columnName );
					
					if( nchar == null || rs.wasNull() ){
						// pass null
						outputStream.writeBoolean( true );
						return null;

					}else{
						
						nchar = encode( nchar );
						
						if ( convert && securityConvertEnabled ) {
							nchar = securityDataField.convert(cat, request, ozconn, nchar, columnName, appSqlType).toString();
						}

						// pass String
						outputStream.writeBoolean( false );
						outputStream.writeUTF2( nchar );
					}
				}
				return nchar;				
			}
			case Types.BLOB:{

				// The failure paths in this case write int 0, the same marker a SQL NULL Blob
				// gets.
				try{

					Blob tmpBlob = rs.getBlob( columnName );
					// When the driver returns no Blob object for a non-null column, the binary
					// stream is read instead and its available() count is passed as the length.
					if( tmpBlob == null ){

						if( rs.wasNull() ){
							// pass NULL friendly
							outputStream.writeInt( 0 );
						}else{

							InputStream isTmp = rs.getBinaryStream( columnName );
							DumpStream( outputStream, isTmp.available(),isTmp);
						}
						return null;

					}else{

						// read the first four bytes to detect a BMP or little-endian TIFF header
						short tmpShort = 0; 
						short tmpShort2 = 0;
						
						// Same header detection as the BINARY case, applied to the Blob's own
						// stream.
						DataInputStream dis = new DataInputStream( tmpBlob.getBinaryStream() );
						boolean bImgConvert = false;
						if( AppenderLoader.swapBytes && !bindInfoPrimary.equalsIgnoreCase(imageFormatName) ) {
							bImgConvert = true;
							tmpShort = dis.readShort();
							tmpShort2 = dis.readShort();
						}	
						
						if( tmpShort == 0x424d || (tmpShort == 0x4949 && tmpShort2 == 0x2a00) ) { 

							try{

								ByteArrayOutputStream out = new ByteArrayOutputStream(); 
								DataOutputStream dos = new DataOutputStream( out );
								dos.writeShort( tmpShort );
								dos.writeShort( tmpShort2 );
								dos.flush();						

								StreamUtil.copyStream( dis, dos );
								dos.flush();

								dis.close();

								// byte[] 를 InputStream으로
								InputStream oMemIn = new ByteArrayInputStream( out.toByteArray() );

								dos.close();

								out.close();

								Class clazz = Class.forName("javax.imageio.ImageIO"); 
								Method method1 = clazz.getDeclaredMethod( "read", new Class[] {InputStream.class} ); 

								// File Read -> BufferedImage
								BufferedImage bi = (BufferedImage)method1.invoke( clazz, new Object[] {oMemIn} );

								if( tmpShort == 0x4949 && tmpShort2 == 0x2a00) {
									bi = convert( bi, BufferedImage.TYPE_INT_RGB );
								}
								
								// OutputStream 생성
								out = new ByteArrayOutputStream();

								// image Write
								Method method2 = clazz.getDeclaredMethod("write", new Class[] {RenderedImage.class, String.class, OutputStream.class}); 
								method2.invoke( clazz, new Object[] {bi, imageFormatName, out} );	

								DumpStream( outputStream, 1L, new ByteArrayInputStream( out.toByteArray() ) );
								out.close();

							}catch( Throwable t ){
								cat.warn(t.getMessage());
								// On failure the Blob is read again from its start and sent
								// unconverted, with its length narrowed to int.
								DumpStream( outputStream, (int)tmpBlob.length(), tmpBlob.getBinaryStream() );
							}

						}else{
							
							// Convert Setting
							if ( convert && securityConvertEnabled ) {
								ByteArrayOutputStream out = new ByteArrayOutputStream(); 
								DataOutputStream dos = new DataOutputStream( out );
								
								if ( bImgConvert ) {
									dos.writeShort( tmpShort );
									dos.writeShort( tmpShort2 );
									dos.flush();						
		
									StreamUtil.copyStream( dis, dos );
									dos.flush();
	
									dis.close();
								} else {
									StreamUtil.copyStream( dis, dos );
								}
							
								ByteArrayInputStream oMemIn = null;
								try {
									oMemIn = new ByteArrayInputStream( out.toByteArray() );
									DumpStream( outputStream, 1L, (InputStream)securityDataField.convert(cat, request, ozconn, oMemIn, columnName, appSqlType) );

								} catch( Exception e ){ 
									// 실패시에..
									outputStream.writeInt( 0 );
									cat.warn(e.getMessage());
								}finally{
									dos.close();
									dis.close();
									
									// close Stream
									StreamUtil.closeQuietly(oMemIn);
								}
							}else{
								if( bImgConvert ) {
									ByteArrayOutputStream out = new ByteArrayOutputStream(); 
									DataOutputStream dos = new DataOutputStream( out );
									dos.writeShort( tmpShort );
									dos.writeShort( tmpShort2 );
									dos.flush();						
									StreamUtil.copyStream( dis, dos );
									dos.flush();
									dis.close();
									// byte[] 를 InputStream으로
									InputStream oMemIn = new ByteArrayInputStream( out.toByteArray() );
									dos.close();
									out.close();
									DumpStream( outputStream, 1L, oMemIn );
								}else{
									// Passthrough sends the Blob stream as is, because no header
									// bytes were read from it.
									DumpStream( outputStream, 1L, dis );
								}					
							}
						}
					}

				}catch( Exception e ){ 
					// 실패시에..
					outputStream.writeInt( 0 );
					cat.debug(e.getMessage(), e );
				}
				return null;

			}
			case Types.CLOB:
			{
				// Failures here, including conversion errors, write a true boolean, the same
				// marker a SQL NULL Clob gets.
				try{	
					
					// As with Blob, a missing Clob object on a non-null column is handled by
					// reading the character stream in 4096-char chunks into one string. That
					// string goes to the one-argument DumpReader overload, which is not given
					// outputStream.
					Clob clob = rs.getClob( columnName );
					if( clob == null ){

						if( rs.wasNull() ){
							// pass NULL friendly
							outputStream.writeBoolean( true );
						}else{

							Reader reader = rs.getCharacterStream( columnName );
							StringBuffer strBuffer = new StringBuffer();
							char[] data = new char[4096];
							int iRead = 0;
							while( ( iRead = reader.read(data) ) != -1 ){
								strBuffer.append( data, 0, iRead ); 
							}
							reader.close();

							DumpReader( strBuffer.toString() );
						}

					}else{
						
						// Convert Setting
						if ( convert && securityConvertEnabled ) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream( out );
							// The security converter receives the text as UTF-8 bytes.
							dos.write( clob.getSubString( 1, (int)clob.length() ).getBytes( "UTF8" ) );
							dos.flush();

							ByteArrayInputStream oMemIn = null;
							try {
								oMemIn = new ByteArrayInputStream( out.toByteArray() );
								DumpStream( outputStream, 1L, (InputStream)securityDataField.convert(cat, request, ozconn, oMemIn, columnName, appSqlType) );
							} catch( Exception e ){
								// pass NULL friendly
								outputStream.writeBoolean( true );
								cat.warn(e.getMessage());
							} finally{
								dos.close();
								
								StreamUtil.closeQuietly(oMemIn);
							}
						}else{
							// Without conversion, the Clob's character stream is streamed along
							// with its length in chars.
							DumpReader( outputStream, clob.length(), clob.getCharacterStream() );
						}
					}
				}
				catch( Exception e ){ 

					// pass NULL friendly
					outputStream.writeBoolean( true );
					cat.debug(e.getMessage(), e );
				}
				return null;
			}
			
			case Types.ARRAY:
			case Types.DISTINCT:
			case Types.NULL:
			case Types.OTHER:
			case Types.REF:
			case Types.STRUCT:
			default:{		

				// Same two read paths as the character types, so any unlisted type is sent as a
				// flagged UTF2 string.
				if( getBytes() && !getNeedNotEncode() ){

					byte[] tmpBytes = rs.getBytes( columnName );
					
					if( tmpBytes == null || rs.wasNull() ){

						// pass null
						outputStream.writeBoolean( true );
						return null;

					}else{
						java.lang.String strObject = encode( tmpBytes );
						
						if ( convert && securityConvertEnabled ) {
							strObject = securityDataField.convert(cat, request, ozconn, strObject, columnName, appSqlType).toString();
						}
						
						outputStream.writeBoolean( false );
						outputStream.writeUTF2( strObject );	
						return strObject;
					}

				}else{
					Object tmpObject = rs.getString( columnName );
					
					if( tmpObject == null || rs.wasNull() ){

						// pass null
						outputStream.writeBoolean( true );
						return null;

					}else{
						java.lang.String strObject = encode( tmpObject.toString() );
						
						if ( convert && securityConvertEnabled ) {
							strObject = securityDataField.convert(cat, request, ozconn, strObject, columnName, appSqlType).toString();
						}
						outputStream.writeBoolean( false );
						outputStream.writeUTF2( strObject );	
						return strObject;
					}
				}
			}
		}
	}

	/**
	 * Redraws src at the origin into a new image of the same size and the given type; the image
	 * cases use it to turn decoded TIFF images into TYPE_INT_RGB. A null src throws
	 * NullPointerException, which those callers catch.
	 */
	public BufferedImage convert( BufferedImage src, int bufImgType ) {
		
        BufferedImage newImage = new BufferedImage( src.getWidth(), src.getHeight(), bufImgType );
        Graphics2D g = newImage.createGraphics();
        g.drawImage( src, 0, 0, null );
        g.dispose();
        
		return newImage;
	}

	@Override
	public void fillDataForShadowORG( byte[] data, int dataSize, int orgRecordCol ) throws IOException
	{
		// Writes the shadow bytes straight to the data set's own oStream, outside the per-type
		// layout.
		oStream.write(data, dataSize, orgRecordCol);		
	}

	@Override
	public java.lang.String encode2( java.lang.String dat )
	{
		// Exposes the inherited string encode under the encode2 name, with no other processing.
		return encode( dat );
	}
}
