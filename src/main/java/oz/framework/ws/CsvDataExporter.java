/*
 * Turns a data module's serialized rows into CSV text for an HTTP response. export reads its
 * options from the request, encodes everything as UTF-8 into memory, gzips it if the client
 * accepts that, and writes it to the given stream in one piece. writeDataSets walks the top-level
 * data sets, and writeDataSet recurses into child sets row by row. All of them pull values from
 * one shared OZDataInputStream through readValueAsText. That stream is read strictly in sequence,
 * so every set, child row and parameter row must be visited in the order its bytes were written,
 * even when nothing is output for it.
 */
package oz.framework.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Types;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.dm.intermediate.IBasicField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.io.OZDataInputStream;
import oz.util.StringUtil2;

public class CsvDataExporter {
    /**
     * Created anew by each export call; the private helpers write into it, so they work only while
     * export is running.
     */
    private Writer writer;
	
	private static String PARAM_SET_NAME = "OZParam";

	private OZDataInputStream dataStream;
	
	/**
	 * Header switches read by writeHeader; export only ever sets them to true, so on a reused
	 * instance a true from an earlier request stays in force.
	 */
	private boolean includeFieldName = false;
	
	private boolean includeFieldType = false;
	
	private boolean includeFieldDesc = false;
	
	/**
	 * Maps a set name to its Parameter array; it is loaded only when both field names and
	 * descriptions are requested, which is the only case in which writeHeader reads it.
	 */
	private Hashtable parameterMap = null;

	
	/**
	 * Quotes a value only when it holds a comma, a double quote or a line feed, and doubles any
	 * inner quotes, so a"b,c becomes "a""b,c". Carriage returns are dropped only when a line feed
	 * is present; a lone carriage return stays and does not cause quoting. A null value throws.
	 */
	private String escapeCsv(String s) {
		boolean hasSeparator = false;
		
		// if contain ',' must enclose s with '"'
		int k = s.indexOf(",");
		if (k != -1) {
			hasSeparator = true;	
		}
		
		// if contain '"' , replace '"' with '""', and must enclose s with '"'
		int j= s.indexOf('\"');
		if (j != -1) {
			hasSeparator = true;
			s = StringUtil2.replaceAll(s, "\"" , "\"\"");
		}
		
		// if contain a line feed, remove '\r' and enclose s with '"'
		int l = s.indexOf("\n");
		if (l != -1) {
			hasSeparator = true;
			s = StringUtil2.replaceAll(s, "\r", "");
		}
		
		if (hasSeparator) {
			s = "\"" + s + "\"";
		}
		
		return s;
	}
	
	/**
	 * Any failure, including one from the helpers, surfaces as an IOException that carries only
	 * the original message. The target stream is closed at the end, so each stream can take just
	 * one export.
	 */
	public void export(OutputStream out, IDataModule dm , HttpServletRequest req, String appName) throws IOException {
		try {
			boolean enableGZip = false;
			
			// Compression follows only the Accept-Encoding header; any value containing gzip, such
			// as "gzip, deflate", turns it on.
			String ae = req.getHeader("Accept-Encoding");
			if (ae != null && ae.indexOf("gzip") > -1) {
				enableGZip = true;
			}
			
			String includeFieldName = req.getParameter("ozds.csvincludefieldname");
			String includeFieldType = req.getParameter("ozds.csvincludefieldtype");
			String includeFieldDesc = req.getParameter("ozds.csvincludefielddesc");
			if (includeFieldName != null && includeFieldName.equalsIgnoreCase("true")) {
				this.includeFieldName = true;
			}
			if (includeFieldType != null && includeFieldType.equalsIgnoreCase("true")) {
				this.includeFieldType = true;
			}
			
			if (includeFieldDesc != null && includeFieldDesc.equalsIgnoreCase("true")) {
				this.includeFieldDesc = true;
			}
			
			// Descriptions come from the definition named by ozds.odifullpath, and writeHeader
			// prints them only below a names row.
			if (this.includeFieldName && this.includeFieldDesc) {
				String ordFullPath = req.getParameter("ozds.odifullpath");	
				parameterMap =DataModuleUtil.loadParameters(ordFullPath, appName);
			}
			
			ByteArrayOutputStream  bos = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(bos, "utf-8");		
			// each export reads its own module's rows, not the stream of an earlier export
			dataStream = null;
			
			writeDataModule(dm);
			
			// The flush pushes the writer's buffered characters into bos; without it the tail of
			// the CSV would be missing from contents.
			writer.flush();
			byte[] contents = bos.toByteArray();
			writer.close();
			bos.close();
			
			//gzip it
			if (enableGZip) {        			
    			ByteArrayOutputStream gzip_bos = new ByteArrayOutputStream();      			
    			// Closing the gzip stream writes its trailer, so the bytes are taken only after
    			// close.
    			GZIPOutputStream gos = new GZIPOutputStream(gzip_bos);
    			gos.write(contents, 0, contents.length);
    			gos.flush();
    			gos.close();
    			contents = gzip_bos.toByteArray();
    		}
			
			out.write(contents, 0, contents.length);
			out.flush();
			out.close();
			
			contents = null;

		} catch (Exception e) {
			 throw new IOException(e.getMessage()); 
		} 
	}
	
	private void writeDataModule(IDataModule dm) throws Exception{
		
		// DataSets
		writeDataSets(dm);
	}
	
	
	/**
	 * Top-level sets, those with an empty master name, are written one after another with a
	 * //EOR// line between them and none before the first. Child sets are skipped here because
	 * writeDataSet reaches them under each master row. With sets A, B (master A) and C, the output
	 * is A's rows, //EOR//, then C's rows.
	 */
	private void writeDataSets(IDataModule dm) throws IOException {
		String dataSetName;
		String masterSetName;
		boolean firstMasterDataSet = true;
		int dsSize = dm.GetDataSetGrpSize();
		for (int i = 0 ; i < dsSize ; i++ ) {
			IDataSetGrp ds =  dm.GetDataSetGrp(i);
			dataSetName = ds.GetDataSetName();
			masterSetName = ds.GetMasterSetName();
			// the parameter set is read from the stream but not written
			if (PARAM_SET_NAME.equals(dataSetName)) {
				writeDataSet(dm, dataSetName, true);
			} else {
				if ("".equals(masterSetName)) {
					if (firstMasterDataSet) {
						firstMasterDataSet = false;
					} else {
						writer.write("//EOR//");
						writer.write("\n");
					}
					writeDataSet(dm, dataSetName, false);
				}
			}
		}
	}
	
	/**
	 * Emits up to three lines: field names, then SQL type names if includeFieldType is set, then
	 * descriptions if includeFieldDesc is set. With includeFieldName off it writes nothing, so
	 * types and descriptions also need names. A data-field comma is written only when fields
	 * remain, counting calc fields as well. With 2 data fields and 1 calc field the row is a,b,c,
	 * with no trailing comma.
	 */
	private void writeHeader(IBasicField[] dataFields, IBasicField[] calcFields, String datasetName) throws IOException {
		if (!includeFieldName) {
			return;
		}
		int fieldCount = dataFields.length + calcFields.length;
		for (int f = 0; f < dataFields.length; f++) {
			
			String text = dataFields[f].GetFieldName();
			writer.write(escapeCsv(text));
			if (f < fieldCount - 1) {
				writer.write(",");
			}
		}
		for (int f = 0; f < calcFields.length; f++) {
			writer.write(calcFields[f].GetFieldName());
			if (f < calcFields.length - 1) {
				writer.write(",");
			}
		}
		writer.write("\n");
		
		if (this.includeFieldType) {
			for (int f = 0; f < dataFields.length; f++) {
				writer.write(DataModuleUtil.sqlTypeName(dataFields[f].GetFieldType()));
				if (f < fieldCount - 1) {
					writer.write(",");
				}
			}
			for (int f = 0; f < calcFields.length; f++) {
				writer.write(DataModuleUtil.sqlTypeName(calcFields[f].GetFieldType()));
				if (f < calcFields.length - 1) {
					writer.write(",");
				}
			}
			writer.write("\n");
		}
		
		if (this.includeFieldDesc) {
			// Entries come from loadParameters, data fields first and then calc fields, the same
			// column order as the rows above. If the set is missing from the map this throws, and
			// the export ends with an IOException.
			Parameter[] params = (Parameter[])parameterMap.get(datasetName);
			for (int f = 0; f < params.length; f++) {
				
				String description = params[f].desc;
				writer.write(escapeCsv(description));
				if (f < params.length - 1) {
					writer.write(",");
				}
			}
			writer.write("\n");
		}
	}
	
	
	/**
	 * Reads exactly one value per field in declared order, data fields first and then calc fields,
	 * so the stream stays aligned for the next row. With isParameter true, the values are consumed
	 * and nothing is written, not even the line end.
	 */
	private void writeValues(IBasicField[] dataFields, IBasicField[] calcFields, boolean isParameter) throws IOException {
		int fieldCount = dataFields.length + calcFields.length;
		for (int f = 0; f < dataFields.length; f++) {
			if (isParameter) {
				readValueAsText(dataStream, dataFields[f].GetFieldType());
			} else {
				String text = readValueAsText(dataStream, dataFields[f].GetFieldType());
				// prepare for double quote CSV escape
				writer.write(escapeCsv(text));
				if (f < fieldCount - 1) {
					writer.write(",");
				}
			}
		}
		for (int f = 0; f < calcFields.length; f++) {
			if (isParameter) {
				readValueAsText(dataStream, calcFields[f].GetFieldType());
			} else {
				String text = readValueAsText(dataStream, calcFields[f].GetFieldType());
				// prepare for double quote CSV escape
				writer.write(escapeCsv(text));
				if (f < calcFields.length - 1) {
					writer.write(",");
				}
			}
		}
		
		if (!isParameter) {
			writer.write("\n");
		}
	}

	
	/**
	 * Child sets are always passed isOZParameters true, so their rows are read and dropped; only
	 * top-level sets and their headers appear in the CSV. The code expects each master row to be
	 * followed in the stream by its children's rows, and grandchildren are handled the same way
	 * through recursion.
	 */
	private void writeDataSet(IDataModule dm, String datasetName, boolean isOZParameters) throws IOException {
		IDataSetGrp currDS = dm.GetDataSetGrp(datasetName);
		IBasicField[] dataFields = currDS.GetMetaSet().GetDataFields();
		IBasicField[] calcFields = currDS.GetMetaSet().GetCalcFields();

		//skip empty parameter dataset
		if (datasetName.equals(PARAM_SET_NAME) && dataFields.length==0 && calcFields.length==0) {
			return;
		} 

		if (!isOZParameters) {
			writeHeader(dataFields, calcFields, datasetName);
		}
		
		int setID = currDS.GetSetIDIndex();
		int rowCount = currDS.GetDataSet(setID).GetRowCount();
		// The stream is built once per export, from the first data set that reaches this point. All later
		// sets, including children, are read from those same bytes in sequence.
		if (dataStream == null) {
		    dataStream = DataModuleUtil.toDataInputStream(currDS.GetDataSet(setID).GetOutputStream().GetBytes());
		}
		
		// Looked up once per call and reused for every row.
		String[] childNames =  DataModuleUtil.getChildDataSetNames(dm, datasetName);
		for (int row = 0; row < rowCount; row++) {
			writeValues(dataFields, calcFields, isOZParameters);
			
			for (int r = 0; r < childNames.length; r++) {
				writeDataSet(dm, childNames[r] , true);
			}
		}
	}

	
	/**
	 * Decodes one value of the given java.sql.Types code and moves the stream past it. The reads
	 * for each type must match how the value was written, or every later field is misread. Most
	 * types start with a boolean null flag, where true gives "". BIT, NUMERIC and DECIMAL have no
	 * flag, and TINYINT, SMALLINT, DATE, TIME and TIMESTAMP use MIN_VALUE to mark null. For
	 * example, an INTEGER stored as false followed by 42 yields "42".
	 */
	public static String readValueAsText(OZDataInputStream dataStream, int dataType) throws IOException {
		int i = 0, k= 0;
	    long l = 0;
	    double d = 0;
	    float f = 0F;
	    boolean isNull;
	    String textValue = "";
	    
		switch (dataType) {
			case Types.CHAR:
	        case Types.VARCHAR:
	        case Types.LONGVARCHAR:
				isNull = dataStream.readBoolean();
				if (!isNull){
					textValue = dataStream.readUTF2();
				}
				break;
			case Types.BIGINT:
				isNull = dataStream.readBoolean();
				if (!isNull){
					l = dataStream.readLong();
					textValue = l + "";
				}
				break;
	        case Types.BIT: 
				// The boolean is the value itself, giving "true" or "false"; this type has no null
				// case.
				boolean bv = dataStream.readBoolean();
				textValue = bv + "";
				break;
	        case Types.TINYINT:
	        case Types.SMALLINT:
	            i = dataStream.readInt();
	            if (i == Integer.MIN_VALUE)
	                textValue = "";
	            else
	                textValue = i + "";
	            break;
	        case Types.INTEGER:
	            isNull = dataStream.readBoolean();
	            if (!isNull){
		            k = dataStream.readInt();
		            textValue = k + "";
            	}
	            break;
			case Types.FLOAT:
	        case Types.DOUBLE:
	        	isNull = dataStream.readBoolean();
				if (!isNull){
					d = dataStream.readDouble();
					// Uses Java's double-to-text rules, so 1.5 gives "1.5" and 1e10 gives
					// "1.0E10".
					textValue = d + "";
				}
				break;
	        case Types.REAL:
	        	isNull = dataStream.readBoolean();
				if (!isNull){
					f = dataStream.readFloat();
					textValue = f + "";
				}
				break;

	        case Types.NUMERIC:
	        case Types.DECIMAL:
				textValue = dataStream.readUTF2();
				break;
	            
			case Types.DATE:
	            // The raw long is written as digits, not formatted as a date.
	            l = dataStream.readLong();
	            if (l == Long.MIN_VALUE)
	                textValue = "";
	            else
	                textValue = l + "";
	            break;
	        case Types.TIME:
	            l = dataStream.readLong();
	            if (l == Long.MIN_VALUE)
	                textValue = "";
	            else
	                textValue = l + "";
	            break;
	        case Types.TIMESTAMP:
	            l = dataStream.readLong();
	            if (l == Long.MIN_VALUE)
	                textValue = "";
	            else
	                textValue = l + "";
	            break;
	        case Types.BINARY:
	        case Types.VARBINARY:
	        case Types.LONGVARBINARY:
	        case Types.BLOB:
	            // Length prefix; zero or a negative number gives an empty value and reads no
	            // further bytes.
	            i = dataStream.readInt();
	            if (i <= 0) {
	                textValue = "";
	                break;
	            }
	            byte[] binData = new byte[i];
	            int offset = 0;
	            // read may return fewer bytes than requested, so it loops; if the stream ends
	            // early, the unread tail of binData stays zero.
	            while (  offset < i ) {
	                int n = dataStream.read(binData, offset, i-offset);
	                if ( n <= 0 )
	                    break;
	                offset += n;
	            }
	            StringBuffer buffer1 = new StringBuffer();
	            // The result is a data URI with an empty media type: data:;base64, followed by the
	            // encoded bytes.
	            buffer1.append("data:;base64,");
	            buffer1.append ( new String(Base64.encode(binData) ) );
	            textValue = buffer1.toString();
	            break;
	        case Types.CLOB:
	        	isNull = dataStream.readBoolean();
				if (!isNull){
					String clobTxt = dataStream.readUTF2();
					// Encodes as UTF-8, so the encoded bytes do not depend on the
					// server's settings.
					byte [] clob  = clobTxt.getBytes("UTF-8"); 
					StringBuffer buffer2 = new StringBuffer();
		            buffer2.append("data:;base64,");
		            buffer2.append ( Base64.encode(clob) );
		            textValue = buffer2.toString();
				}
	            break;
	            
	        // BOOLEAN and any unlisted type are read as flagged strings, which matches sqlTypeName
	        // naming them VARCHAR.
	        case Types.BOOLEAN:
	        default:
				isNull = dataStream.readBoolean();
				if (!isNull){
					textValue = dataStream.readUTF2();
				}
				break;
		}
		
		return textValue;
	}

}
