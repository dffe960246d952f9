/*
 * Writes one table cell at a time as text or binary onto an OZDataOutputStream, choosing the
 * format from the cell's java.sql.Types code. One pair of overloads takes a value that has already
 * been fetched, and the other reads the named column from an OZResultSet. Each fillData overload
 * passes the inherited oStream to the matching fillDataRealTime. A static initializer decides once
 * whether user security field conversion is active. When it is, values go through
 * securityField.convert: always in the Object path, and in the result-set path only when urlrw is
 * true. Each call returns the text it wrote, or null for nulls, binary and LOB cells.
 */
package oz.dm.intermediate;

import com.ralreto.jdbc.OZResultSet;
import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IUserSecurityDataField;
import oz.server.ResourceManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public final class IUTFDataSet extends IDataSet {
	public static final String PROTOCOL_NAME = "UTFSet";
	/**
	 * The logger name is the version prefix from OZSERVERFRAMEWORKVER followed by the package and
	 * class path.
	 */
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.intermediate.IUTFDataSet");
	/*
	 *  data security
	 */
	private static boolean securityEnabled = false;
	private static IUserSecurityDataField securityField = null;
	static {
		// This runs once when the class loads. Security stays off when no ResourceManager instance
		// exists, and a later policy change does not reach already-loaded code.
		if ((ResourceManager.getInstance() != null) && ResourceManager.getInstance().getSecurityPolicyManagerEx().isUserSecurityDataFieldEnabled()) {
			securityEnabled = true;
			securityField = ResourceManager.getInstance().getSecurityPolicyManagerEx().getUserSecurityDataField();
		}
	}

	public IUTFDataSet() {
		super();
	}

	public int GetDataSetType() {
		return 2;
	}
	
	public String GetProtocolName() {
		return PROTOCOL_NAME;
	}
	
	/**
	 * This works only if the inherited oStream has been set before the call.
	 */
	public Object fillData(Object data, String columnType, int dataType, boolean urlrw) throws SQLException, IOException {
		return fillDataRealTime(oStream, data, columnType, dataType, urlrw);
	}
	/*
	 * encodingData and write to output stream at real time.
	 */
	public Object fillDataRealTime(OZDataOutputStream dos, Object data, String columnType, int dataType, boolean urlrw) throws SQLException, IOException {
		// In this overload conversion runs before the type dispatch and does not depend on urlrw.
		// The converted object replaces data, so every null check below tests the converted value.
		if (securityEnabled) {
			data = securityField.convert(logger, request, ozconn, data, columnType, dataType);
		}
		switch (dataType) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		{
			// A null number is written as empty text with no null flag. A non-null value is
			// written with toString, so Integer 42 becomes "42".
			if (data == null) {
				dos.writeUTF2("");
				return null;
			}
			dos.writeUTF2(data.toString());
			return data.toString();
		}
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.BLOB:
			{
				if (data == null) {
					dos.writeInt(0);
				} else {
					// A non-binary object is streamed as the UTF-8 bytes of its text, with -1 as
					// the length argument. A null writes int 0, and both cases return null.
					DumpStream(dos, -1L, new ByteArrayInputStream(data.toString().getBytes("UTF8")));
				}
				return null;
			}
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		{
			// A boolean comes before string cells: true means null with nothing after it, and
			// false is followed by the text.
			if (data == null) {
				dos.writeBoolean(true);
				return null;
			}
			dos.writeBoolean(false);
			dos.writeUTF2(data.toString());
			return data.toString();
		}
		case Types.NUMERIC:
		case Types.DECIMAL:
		{
			if (data == null) {
				dos.writeUTF2("");
				return null;
			}
			// The same normalized text from getNumericDecimalValue is both written and returned.
			String result = getNumericDecimalValue(data.toString());
			dos.writeUTF2(result);
			return result;
		}
		// numeric millisecond values are written as timestamp text.
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		{
			Timestamp val = null;
			if (data == null) {
				dos.writeUTF2("");
				return null;
			}
			try {
				if (data instanceof java.lang.Double) {
					val = new Timestamp(((Double)data).longValue());
				} else if (data instanceof java.lang.String) {
					// A String must hold an integral millisecond count. For example, "1500"
					// becomes a Timestamp 1500 ms after the epoch, while "abc" throws
					// NumberFormatException and is handled by the catch below.
					val = new Timestamp(Long.parseLong((String)data));
				} else if (data instanceof java.lang.Long) {
					val = new Timestamp(((java.lang.Long)data).longValue());
				} else {
					// Any other type jumps to the catch block. In that case an empty value is
					// written for the cell and null is returned.
					throw new Exception("");
				}
                dos.writeUTF2(val.toString());
            } catch (Exception e) {
            	// Any conversion failure is logged at debug level and written as empty text, the
            	// same as a null date.
            	logger.debug("can't convert '" + data.toString() + "' to Timestamp", e);
            	dos.writeUTF2("");
            	return null;
            }
			return val.toString();
		}
		case Types.CLOB:
		{
		    if (data == null) {
				dos.writeBoolean(true);
		    } else {
		    	// The length argument is the char count of the text, so "abc" passes 3 with a
		    	// reader over those three chars. A null writes the true null flag.
		    	DumpReader(dos, data.toString().length(), new CharArrayReader(data.toString().toCharArray()));
		    }
		    return null;
		}
		default:
		{
			if (data == null) {
				dos.writeBoolean(true);
				return null;
			} else {
				// Only this default branch runs the object's text through encode before writing
				// it.
				String result = encode(data.toString());
				dos.writeBoolean(false);
				dos.writeUTF2(result);
				return result;
			}
		}
		}
	}
	/**
	 *
	 * @param rs
	 * @param columnType
	 * @param dataType
	 * @throws SQLException
	 * @throws IOException
	 */
	public Object fillData(OZResultSet rs, String columnType, int dataType, boolean urlrw) throws SQLException, IOException {
		return fillDataRealTime(oStream, rs, columnType, dataType, urlrw);
	}
	/*
	 * encodingData and write to output stream at real time.
	 */
	public Object fillDataRealTime(OZDataOutputStream dos, OZResultSet rs, String columnType, int dataType, boolean urlrw) throws SQLException, IOException {
		// Unlike the Object overload, nothing is converted up front here. Each branch applies
		// security conversion only when urlrw and securityEnabled are both true, and only after
		// its null check.
		switch (dataType) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
		    case Types.DATE:
		    case Types.TIME:
		    case Types.TIMESTAMP:
			{
				// Dates and times are read with getString, so their text is whatever the driver
				// produces, not the Timestamp formatting used in the Object path. wasNull is only
				// meaningful after a getter has read the column.
				String val = rs.getString(columnType);
				if (val == null || rs.wasNull()) {
					dos.writeUTF2("");
					return null;
				}
				if (urlrw && securityEnabled) {
					val = securityField.convert(logger, request, ozconn, val, columnType, dataType).toString();
				}
				dos.writeUTF2(val);
				return val;
			}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			{
                try {
                    // The stream is fetched before wasNull is checked because JDBC reports
                    // nullness for the last column read. A null cell passes a null stream to
                    // DumpStream.
                    InputStream is = rs.getBinaryStream(columnType);
                    
	    			if (rs.wasNull()) {
	    				DumpStream(dos, -1L, null);
		    			return null;
	    			}
    				if (urlrw && securityEnabled) {
                        // Conversion needs the whole value, so the stream is buffered into memory
                        // first. If conversion throws, it is logged and a null payload is written
                        // for this cell.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dataOS = new DataOutputStream(baos);
                        StreamUtil.copyStream(is, dataOS);
                        dataOS.flush();
                        try {
	        				DumpStream(dos, -1L, new ByteArrayInputStream((byte[])securityField.convert(logger, request, ozconn, baos.toByteArray(), columnType, dataType)));
                        } catch (Exception e) {
                        	logger.warn(e.getMessage());
                        	DumpStream(dos, -1L, null);
                        } finally {
                            dataOS.close();
                            baos.close();
                        }
    					return null;
    				}
					// An unmasked stream is dumped directly. The column's text is then fetched as
					// the return value, and if that fetch fails the exception is ignored and null
					// is returned.
					DumpStream(dos, -1L, is);
					try{
	    				return rs.getString(columnType);
					} catch (Exception e){
					}
					return null;
                } catch (Exception e) {
					DumpStream(dos, -1L, null);
					logger.debug(e.getMessage(), e);
	    			return null;
				}
            }
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            {
    			// The inherited getBytes and getNeedNotEncode flags decide between reading raw
    			// bytes and passing them through encode, and reading the driver's string
    			// unchanged.
    			if (getBytes() && !getNeedNotEncode()) {
    				byte val[] = rs.getBytes(columnType);
    				if (val == null || rs.wasNull()) {
    					dos.writeBoolean(true);
    					return null;
    				}
    				String result = encode(val);
    				if (urlrw && securityEnabled) {
    					// Security conversion runs on the already-encoded text, not on the raw
    					// bytes.
    					result = securityField.convert(logger, request, ozconn, new String(result), columnType, dataType).toString();
    				}
    				dos.writeBoolean(false);
    				dos.writeUTF2(result);
    				return result;
    			} else {
                    String val = rs.getString(columnType);
                    if (val == null || rs.wasNull()) {
                        dos.writeBoolean(true);
                        return null;
                    }
				    if (urlrw && securityEnabled) {
					    val = securityField.convert(logger, request, ozconn, val, columnType, dataType).toString();
				    }
					dos.writeBoolean(false);
					dos.writeUTF2(val);
					return val;
				}
            }
			case Types.DECIMAL:
			case Types.NUMERIC:
			{
				String val = rs.getString(columnType);
				if (val == null || rs.wasNull()) {
					dos.writeUTF2("");
					return null;
				}
				if (urlrw && securityEnabled) {
					try {
						val = securityField.convert(logger, request, ozconn, new String(val), columnType, dataType).toString();
					} catch (Exception e) {
						logger.warn(e.getMessage());
						dos.writeUTF2("");
						return null;
					}
				}
				// Security conversion runs before numeric normalization. A conversion failure
				// logs a warning and writes an empty value.
				val = getNumericDecimalValue(val);
				dos.writeUTF2(val);
				return val;
			}
    		case Types.BLOB:
    		{
        		try {
        			// A null Blob with wasNull false falls back to getBinaryStream, using
        			// available() as the length. A true SQL null writes int 0.
        			Blob val = rs.getBlob(columnType);
        			if (val == null) {
            			if (rs.wasNull()) {
            				dos.writeInt(0);
            			} else {
            				InputStream is = rs.getBinaryStream(columnType);
            				DumpStream(dos, is.available(), is);
            			}
        			} else if (urlrw && securityEnabled) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dataOS = new DataOutputStream(baos);
                        StreamUtil.copyStream(val.getBinaryStream(), dataOS);
                        dataOS.flush();
                        try {
	        				DumpStream(dos, -1L, new ByteArrayInputStream((byte[])securityField.convert(logger, request, ozconn, baos.toByteArray(), columnType, dataType)));
                        } catch (Exception e) {
                        	logger.warn(e.getMessage());
                        	dos.writeInt(0);
                        } finally {
                            dataOS.close();
                            baos.close();
                        }
        			} else {
        				// The Blob length is cast to int before it is passed on.
        				DumpStream(dos, (int)val.length(), val.getBinaryStream());
        			}
        		} catch (Exception e) {
                    // Any failure writes int 0, the same marker as a null BLOB, and logs at debug
                    // level.
                    dos.writeInt(0);
                    logger.debug(e.getMessage(), e);
        		}
    			return null;
    		}
    		case Types.CLOB:
    		{
        		try {
        			// A null Clob that is not a SQL null is read in 4096-char chunks into a
        			// StringBuffer. It is then written with the single-argument DumpReader.
        			Clob val = rs.getClob(columnType);
        			if (val == null) {
            			if (rs.wasNull()) {
            				dos.writeBoolean(true);
            			} else {
			    			// read the whole character stream into a string
					        Reader reader = rs.getCharacterStream(columnType);
					        char[] buf = new char[4096];
					        StringBuffer sb = new StringBuffer();
							int len = 0;
					        while ((len = reader.read(buf)) != -1) {
					        	sb.append(buf, 0, len);
					        }
					        reader.close();
					        DumpReader(sb.toString());
            			}
        			} else if (urlrw && securityEnabled) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dataOS = new DataOutputStream(baos);
                        // The masked CLOB path reads the text as UTF-8 bytes,
                        // and passes -1 as the length argument.
                        dataOS.write(val.getSubString(1, (int) val.length()).getBytes("UTF8"));
                        dataOS.flush();
                        try {
	        				DumpStream(dos, -1L, new ByteArrayInputStream((byte[])securityField.convert(logger, request, ozconn, baos.toByteArray(), columnType, dataType)));
                        } catch (Exception e) {
                        	logger.warn(e.getMessage());
                        	// A masking failure writes the true flag, so the cell takes the same
                        	// form on the stream as a null CLOB.
                        	dos.writeBoolean(true);
                        } finally {
                            dataOS.close();
                        }
        			} else {
        				// The unmasked path passes the Clob's own length together with its
        				// character stream.
        				DumpReader(dos, val.length(), val.getCharacterStream());
        			}
        		} catch (Exception e) {
                    dos.writeBoolean(true);
                    logger.debug(e.getMessage(), e);
        		}
    			return null;
    		}
			default:
				// This branch mirrors the character branch above, but converts the encoded result
				// directly without copying it into a new String first.
				if (getBytes() && !getNeedNotEncode()) {
					byte val[] = rs.getBytes(columnType);
					if (val == null || rs.wasNull()) {
						dos.writeBoolean(true);
						return null;
					}
					String result = encode(val);
					if (urlrw && securityEnabled) {
						result = securityField.convert(logger, request, ozconn, result, columnType, dataType).toString();
					}
					dos.writeBoolean(false);
					dos.writeUTF2(result);
					return result;
				} else {
					String val = rs.getString(columnType);
					if (val == null || rs.wasNull()) {
						dos.writeBoolean(true);
						return null;
					}
					if (urlrw && securityEnabled) {
						val = securityField.convert(logger, request, ozconn, val, columnType, dataType).toString();
					}
					dos.writeBoolean(false);
					dos.writeUTF2(val);
					return val;
				}
			}
	}
	/**
	 * It only write data, don't check data var is null
	**/
	public void fillDataForShadowORG(byte data[], int start, int len) throws IOException {
		// The slice from data[start] to data[start+len-1] goes straight into oStream, with no null
		// flag or length prefix.
		oStream.write(data, start, len);
	}
	/**
	 * Returns the text unchanged.
	 */
	public final String encode2(String value) {
		return value;
	}
}
