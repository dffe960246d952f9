/*
 * Serializes an IDataModule's dataset groups as UTF-8 JSON to a servlet output stream, gzipped
 * when the client accepts it. All column values come from one OZDataInputStream, built from the
 * first group visited and read strictly in sequence, so groups and rows must be visited in the
 * order the stream holds them. Rows that are not emitted, such as the parameter group or children
 * matching a field name, are still read through readDataSetRows to keep the cursor aligned. write
 * resets the per-call fields, then writeRoot picks the fixed layout (datasetinfo plus nested
 * datasets and rows) or the keyed layout (one array of row objects per top-level group).
 */
package oz.framework.ws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import oz.dm.intermediate.IBasicField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.OZStringBuffer;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.io.OZDataInputStream;

public class JsonDataWriter
{

	/**
	 * Name of the parameter group. In both layouts its rows are read and discarded instead of
	 * written, and when it has no fields at all every reader returns before touching the stream.
	 */
	private static String paramGroupName = "OZParam";

	/**
	 * Shared read cursor over the serialized column values. It stays null until the first dataset
	 * is visited, then is reused for every later group, child and row of the same call.
	 */
	private  OZDataInputStream dataInput;
	
	/* parameter */
	boolean fixedFormat = false;	
	/**
	 * Switches set from the request and reset at the start of every write. fixedFormat selects the
	 * datasetinfo/datasets layout in writeRoot, and compressed makes readValueAsJson gzip binary
	 * and clob values before base64-encoding them.
	 */
	boolean compressed = false;
	/**
	 * {
	 *     "datasets" : [
	 *        {
	 *           "name" : "xxxxxx",
	 *           "rows" : [
	 *              {
	 *                     "row" : [ 200, "ddddd", "eee"],
	 *                     "datasets": [
	 *                             {
	 *                             }
	 *                      ]
	 *              }
	 *           ]
	 *        }
	 *     ] 
	 * }
	 * @param os
	 * @param dataModule
	 * @param req
	 * @throws IOException
	 */
	public void write(OutputStream os, IDataModule dataModule, HttpServletRequest req) throws IOException {
		
         // Builds the whole JSON document in a byte buffer before touching os, so a failure during
         // serialization sends no partial JSON. os is closed on every path, and the finally block
         // closes it again even after success.
         try {
			boolean applyGzip = false;

			// This is a substring match on the raw header, so any value containing gzip, for
			// example "gzip, deflate", turns on response compression.
			String _e = req.getHeader("Accept-Encoding");
			if (_e != null && (_e.indexOf("gzip") > -1) ) {
				applyGzip = true;
			}
			
			// Reset on every call because the instance keeps the flags and the stream from the
			// previous request.
			dataInput = null;
			fixedFormat = false;		
			compressed = false;
			
			// Only the literal true, in any case, enables the fixed layout; a missing or different
			// value keeps the keyed layout.
			String sfixed = req.getParameter("ozds.fixed");
			if (sfixed != null && sfixed.equalsIgnoreCase("true")) {
				fixedFormat = true;
			}
			
			// Only the value compressed, in any case, turns on gzip for binary and clob column
			// values.
			String scompressed = req.getParameter("ozds.binaryformat");
			if (scompressed != null && scompressed.equalsIgnoreCase("compressed")) 
				compressed = true;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Every write helper appends to this writer field, so it must be assigned before
			// writeRoot runs.
			writer = new OutputStreamWriter(baos, "utf-8");

			writeRoot(dataModule);

			// Flushing pushes characters still held by the encoder into baos. Taking the bytes
			// before this would lose the tail of the document.
			writer.flush();
			
			byte[] bb = baos.toByteArray();
			writer.close();
			baos.close();
			
			// The finished UTF-8 bytes are gzipped as one block. close writes the gzip trailer, so
			// bb is taken from gzipBaos only after it.
			if (applyGzip) {
				ByteArrayOutputStream gzipBaos = new ByteArrayOutputStream();
				GZIPOutputStream gzipWriter = new GZIPOutputStream(gzipBaos);
				gzipWriter.write(bb, 0, bb.length);
				gzipWriter.flush();
				gzipWriter.close();
				bb = gzipBaos.toByteArray();
			}
			
			os.write(bb, 0, bb.length);
			os.flush();
			os.close();
			bb = null;
			
			baos = null;
		} catch(Exception e) {
			os.close();
			// Any exception, checked or runtime, is rethrown as a new IOException that carries
			// only the original message, not the cause.
			throw new IOException(e.getMessage());
		} finally {
			os.close();
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Wraps the body in one outer JSON object. In the fixed layout writeDataSetInfo must run
	 * first, because writeDataSets opens with the comma that separates it from the datasetinfo
	 * member.
	 */
	private void writeRoot(IDataModule dataModule) throws IOException {
		writer.write("{");
		writer.write("\n");
		if (fixedFormat) {
			writeDataSetInfo(dataModule);
			writeDataSets(dataModule);
		} else {
			writeDataSetGroups(dataModule);
		}
		writer.write("\n");
		writer.write("}");
	}

	/**
	 * Unlike writeRawKey and writeString, this key goes through toJsonString, so quotes,
	 * backslashes and control characters in field names are escaped.
	 */
	private void writeKey(String val) throws IOException {
		writer.write(toJsonString(val));
		writer.write(":");
	}
	
	/**
	 * Writes one row as a JSON object keyed by field name, data fields then calc fields, each
	 * value read from dataInput in that order. Each child group is then either nested as a key
	 * holding its own row array or read and discarded, in masterDataSetNames order. A line break
	 * and indent are added only when at least one child is nested.
	 */
	private void writeRowObject(IDataModule dataModule, IBasicField[]  meta, IBasicField[]  calcMeta, String[][] masterDataSetNames, int level) throws IOException {
		writer.write("{");
		boolean isExistsChildDataSets = false;
		for (int i = 0; i < masterDataSetNames.length; i++) {
			if (masterDataSetNames[i][1].equalsIgnoreCase("true")) {
				isExistsChildDataSets = true;
				break;
			}
		}
		if (isExistsChildDataSets) {
			writer.write("\n");
			writeIndent(level+2);
		}
		
		// Data-field commas count the calc fields too. With 2 data fields and 1 calc field, size
		// is 3, so k=0 and k=1 both get a comma and the calc value closes the list without one.
		int size = meta.length + calcMeta.length;
		// meta
		for (int k = 0; k < meta.length; k++) {
			writeKey(meta[k].GetFieldName());
			String val = readValueAsJson(dataInput, meta[k].GetFieldType());
			writer.write(val);
			if (k < size - 1) {
				writer.write(",");
			}
		}
		
		// calcMeta
		for (int k = 0; k < calcMeta.length; k++) {
			writeKey(calcMeta[k].GetFieldName());
			String val = readValueAsJson(dataInput, calcMeta[k].GetFieldType());
			writer.write(val);

			if (k < calcMeta.length - 1) {
				writer.write(",");
			}
		}
		
		// write child node datasets
		for (int k = 0; k < masterDataSetNames.length; k++) {
			// Children marked true are written as a further key with its array, preceded by a
			// comma. The others are still read from dataInput with nothing written, so the cursor
			// stays aligned.
			if (masterDataSetNames[k][1].equalsIgnoreCase("true")) {
				writer.write(",");
				writer.write("\n");
	 			writeDataSetArray(dataModule, masterDataSetNames[k][0], level+2);
			} else {
				readDataSetRows(dataModule, masterDataSetNames[k][0], level+2, false);
			}
		}
		// The closing indent is one level shallower than the opening one at level+2, matching the
		// level+1 row indent that writeDataSetArray writes before calling this method.
		if (isExistsChildDataSets) {
			writer.write("\n");
			writeIndent(level+1);
		}
		writer.write("}");
	}
	
	/**
	 * Consumes one row without writing anything. Every data and calc value is read in the same
	 * order writeRowObject uses, then the rows of every child group are skipped recursively,
	 * whatever their master flag.
	 */
	private void readRowAndChildren(IDataModule dataModule, IBasicField[] meta, IBasicField[] calcMeta, String[] datascheckSets, int level, boolean isMetadata) throws IOException {
		for (int k = 0; k < meta.length; k++) {
			readValueAsJson(dataInput, meta[k].GetFieldType());
		}
		
		for (int k = 0; k < calcMeta.length; k++) {
			readValueAsJson(dataInput, calcMeta[k].GetFieldType());
		}
		
		if (datascheckSets != null && datascheckSets.length > 0) {			
			for (int y = 0; y < datascheckSets.length; y++) {
				readDataSetRows(dataModule, datascheckSets[y], level+2, isMetadata);
			}
		}
	}

	/**
	 * Writes the fixed-layout datasets member. Only top-level groups, those with an empty master
	 * name, start an entry here, and writeDataSet nests their children. The parameter group's rows
	 * are read and dropped at its place in the group order so later values line up.
	 */
	private void writeDataSets(IDataModule dataModule) throws IOException {
		/* 데이터셋 쓰기 시작 */
		writer.write(",");
		writer.write("\n");
		writeIndent(1);
		writeString("datasets", true);
		writer.write("[");
		boolean first = true;
		for (int i = 0; i < dataModule.GetDataSetGrpSize(); i++) {
			IDataSetGrp dataSetGrp = dataModule.GetDataSetGrp(i);
			String dataSetGrpName = dataSetGrp.GetDataSetName();
			String masterSetName = dataSetGrp.GetMasterSetName();
			if (paramGroupName.equals(dataSetGrpName)) {
				readDataSetRows(dataModule, dataSetGrpName, 0, true);
			} else if ("".equals(masterSetName)) {
				if (first == false) {
					writer.write(",");
				}
				writeDataSet(dataModule, dataSetGrpName, 2);
				first = false;				
			}
		}
		writer.write("\n");
		writeIndent(1);
		writer.write("]");
		/* 데이터셋 쓰기 끝 */
	}


	/**
	 * In the keyed layout each top-level group becomes a "name": [rows] member directly inside the
	 * root object, separated by a comma and line break, and no datasetinfo is written.
	 */
	private void writeDataSetGroups(IDataModule dataModule) throws IOException {
		/* 데이터셋 쓰기 시작 */
		boolean first = true;
		for (int i = 0; i < dataModule.GetDataSetGrpSize(); i++) {
			IDataSetGrp dataSetGrp = dataModule.GetDataSetGrp(i);
			String dataSetGrpName = dataSetGrp.GetDataSetName();
			String masterSetName = dataSetGrp.GetMasterSetName();
			if (paramGroupName.equals(dataSetGrpName)) {
				readDataSetRows(dataModule, dataSetGrpName, 0, true);
			} else if ("".equals(masterSetName)) {
				if (first == false) {
					writer.write(",");
				   	writer.write("\n");
				} else {
					first = false;				
				}
				writeDataSetArray(dataModule, dataSetGrpName, 1);
			}
		}
	}

	/**
	 * dataset의 meta정보를 write
	 * @param dataModule
	 * @throws IOException
	 */
	private void writeDataSetInfo(IDataModule dataModule) throws IOException {
		// Writes the fixed-layout metadata: one entry per group except the parameter group,
		// children included. Each entry gives the group name, its master name (empty for top-level
		// groups) and a fieldinfo list of data then calc fields, typed by
		// DataModuleUtil.sqlTypeName. Only metadata is written, so dataInput is not touched.
		writer.write("\n");
		writeIndent(1);
		writeString("datasetinfo", true);
		writer.write("[");
		int initLevel = 1;
		boolean first = true;
		for (int i = 0; i < dataModule.GetDataSetGrpSize(); i++) {
			IDataSetGrp dataSetGrp = dataModule.GetDataSetGrp(i);
			String dataSetGrpName = dataSetGrp.GetDataSetName();
			String masterSetName = dataSetGrp.GetMasterSetName();
			if (!paramGroupName.equals(dataSetGrpName)) {			
				IBasicField[] meta = dataSetGrp.GetMetaSet().GetDataFields();
				IBasicField[] calcMeta = dataSetGrp.GetMetaSet().GetCalcFields();
				if (first == false) {
					writer.write(",");					
				} 
				writer.write("\n");
				writeIndent(initLevel + 1);
				writer.write("{");
				writer.write("\n");
				writeIndent(initLevel + 2);
				writeString("name", true);
				writeString(dataSetGrpName, false);
				writer.write(",");
				writer.write("\n");
				writeIndent(initLevel + 2);
				writeString("masterset", true);
				writeString(masterSetName,false);
				writer.write(",");
				writer.write("\n");
				writeIndent(initLevel + 2);
				writeString("fieldinfo", true);
				writer.write("[");
				for (int k = 0; k < meta.length; k++) {
					if (k != 0) {
						writer.write(",");
					}
					writer.write("\n");
					writeIndent(initLevel + 3);
					writer.write("{");
					writeString("name", true);
					writeString(meta[k].GetFieldName(),false);
					writer.write(",");
					writeString("type", true);
					writeString(DataModuleUtil.sqlTypeName(meta[k].GetFieldType()),false);
					writer.write("}");
				}
				
				for (int k = 0; k < calcMeta.length; k++) {
					writer.write(",");
					writer.write("\n");
					writeIndent(initLevel + 3);
					writer.write("{");
					writeString("name", true);
					writeString(calcMeta[k].GetFieldName(),false);
					writer.write(",");
					writeString("type", true);
					writeString(DataModuleUtil.sqlTypeName(calcMeta[k].GetFieldType()),false);
					writer.write("}");
				}
				writer.write("\n");
				writeIndent(initLevel + 2);
				writer.write("]");
				writer.write("\n");
				writeIndent(initLevel + 1);
				writer.write("}");
				first = false;
			}
		}		
		writer.write("\n");
		writeIndent(initLevel);
		writer.write("]");
	}
	
	/**
	 * Writes the key inside plain quotes with no escaping, so the group name is emitted exactly as
	 * stored.
	 */
	private void writeRawKey(String val) throws IOException {
		writer.write("\"");
		writer.write(val);
		writer.write("\"");
		writer.write(":");
	}

	/**
	 * flag true turns the quoted text into a key by appending a colon. Like writeRawKey it does no
	 * escaping; here it writes labels, group and field names, and type names.
	 */
	private void writeString(String str, boolean flag) throws IOException {
		writer.write("\"");
		writer.write(str);
		writer.write("\"");
		if (flag) {
			writer.write(":");
		}	
	}

	private void writeIndent(int level) throws IOException {
		for (int i = 0; i < level; i++) {
			writer.write("\t");
		}
	}
	
	/**
	 * Assigned by write for each call and shared by every helper; all output goes through it into
	 * the in-memory buffer.
	 */
	private Writer writer;
	
	/**
	 * Writes one group as {"name": ..., "rows": [...]} at the given tab depth. Each row holds a
	 * "row" array of values and, when the group has children, a "datasets" array built by
	 * recursing into each child at level+4. Nothing is written when the group is missing or is the
	 * parameter group with no fields.
	 */
	private void writeDataSet(IDataModule dataModule, String dataSetGrpName, int level) throws IOException {
		IDataSetGrp dataSetGrp = dataModule.GetDataSetGrp(dataSetGrpName);
		
		if (dataSetGrp == null)
			return;
		IBasicField[] meta = dataSetGrp.GetMetaSet().GetDataFields();
		IBasicField[] calcMeta = dataSetGrp.GetMetaSet().GetCalcFields();
		if (dataSetGrpName.equals(paramGroupName) && meta.length == 0 && calcMeta.length == 0) {
			return;
		}
		int dataSetID = dataSetGrp.GetSetIDIndex();
		int rowCount = dataSetGrp.GetDataSet(dataSetID).GetRowCount();
		
		if (dataInput == null) {
			dataInput = DataModuleUtil.toDataInputStream(dataSetGrp.GetDataSet(dataSetID).GetOutputStream().GetBytes());
		}
		
		writer.write("\n");
		writeIndent(level);
		writer.write("{");
		writer.write("\n");
		writeIndent(level + 1);
		writeString("name", true);
		writeString(dataSetGrpName, false);
		writer.write(",");
		writer.write("\n");
		writeIndent(level + 1);
		writeString("rows", true);
		writer.write("[");

		/**
		 * row 쓰기
		 */
		for (int k = 0; k < rowCount; k++) {
			
			if (k > 0) {
				writer.write(",");
			}
			
			// Child names are fetched again for every row. With no children the row object stays
			// on one line and no datasets key is written.
			String[] DataSets = DataModuleUtil.getChildDataSetNames(dataModule, dataSetGrpName);
			writer.write("\n");
			writeIndent(level + 2);
			writer.write("{");
			if (DataSets.length > 0) {
				writer.write("\n");
				
				writeIndent(level + 3);
			}
			writeString("row", true);
			writer.write("[");
			// As in writeRowObject, size counts the calc fields, so the last data value gets a
			// comma when calc values follow.
			int size = meta.length + calcMeta.length;
			for (int l = 0; l < meta.length; l++) {
				String val = readValueAsJson(dataInput, meta[l].GetFieldType());
				writer.write(val);
				if (l < size - 1) {
					writer.write(",");
				}
			}
			
			for (int l = 0; l < calcMeta.length; l++) {
				String val = readValueAsJson(dataInput, calcMeta[l].GetFieldType());
				writer.write(val);
				if (l < calcMeta.length - 1) {
					writer.write(",");
				}
			}
			writer.write("]");
			if (DataSets.length > 0) {
				writer.write(",");
				writer.write("\n");
				writeIndent(level + 3);
				writeString("datasets", true);
				writer.write("[");
			}
			
			for (int l = 0; l < DataSets.length; l++) {
				if (l > 0) {
					writer.write(",");
				}
				// Each child is written from the same dataInput right after its parent row's
				// values, so child rows are read interleaved with the parent rows.
				writeDataSet(dataModule, DataSets[l], level+4);
			}
			
			if (DataSets.length > 0) {
				writer.write("\n");
				writeIndent(level + 3);
				writer.write("]");
				writer.write("\n");
				writeIndent(level + 2);	
			}
			writer.write("}");
		}
		/**
		 * end row
		 */
		
		writer.write("\n");
		writeIndent(level + 1);
		writer.write("]");
		writer.write("\n");
		writeIndent(level);
		writer.write("}");
	}
	
	/**
	 * Writes a keyed-layout member: "name" followed by an array of row objects from
	 * writeRowObject, one per row of the group. Nothing is written for a missing group or a
	 * field-less parameter group. Children whose name equals a data field name, ignoring case, are
	 * only read past; the rest are nested inside each row.
	 */
	private void writeDataSetArray(IDataModule dataModule, String dataSetGrpName, int level) throws IOException {
		IDataSetGrp dataSetGrp = dataModule.GetDataSetGrp(dataSetGrpName);
		
		if (dataSetGrp == null)
			return;
		IBasicField[] meta = dataSetGrp.GetMetaSet().GetDataFields();
		IBasicField[] calcMeta = dataSetGrp.GetMetaSet().GetCalcFields();
		
		if (dataSetGrpName.equals(paramGroupName) && meta.length == 0 && calcMeta.length == 0) {
			return;
		}
		
		String[] datascheckSets = null;
		
		int dataSetID = dataSetGrp.GetSetIDIndex();
		int rowCount = dataSetGrp.GetDataSet(dataSetID).GetRowCount();
		
		if (dataInput == null) {
			dataInput = DataModuleUtil.toDataInputStream(dataSetGrp.GetDataSet(dataSetID).GetOutputStream().GetBytes());
		}
		
		writeIndent(level);
		writeRawKey(dataSetGrpName);
		writer.write("\n");
		
		/**
		 * [ start
		 */
		writeIndent(level);
		writer.write("[");
		
		/**
		 * row write start
		 */
		writeIndent(level);
		
		datascheckSets = DataModuleUtil.getChildDataSetNames(dataModule, dataSetGrpName);
		// Pairs each child name with "true" or "false". For example, with fields ID and ITEMS and
		// children ITEMS and NOTES, the table becomes {ITEMS,false} and {NOTES,true}, so only
		// NOTES is written as nested rows.
		String[][] masterDataSetNames = new String[datascheckSets.length][2];
		if (datascheckSets != null && datascheckSets.length > 0) {
			for (int y = 0; y < datascheckSets.length; y++) {
				boolean isMasterDataSet = true;
				for (int l = 0; l < meta.length; l++) {
					if (meta[l].GetFieldName().equalsIgnoreCase(datascheckSets[y])) {
						isMasterDataSet = false;
						break;
					} 
				}
				masterDataSetNames[y][0] = datascheckSets[y];
				masterDataSetNames[y][1] = isMasterDataSet + "";
			}
		} 
		
		// Each row except the last is followed by a comma; a group with zero rows yields an empty
		// array.
		for (int k = 0; k < rowCount; k++) {
			writer.write("\n");
			writeIndent(level+1);

			writeRowObject(dataModule, meta, calcMeta, masterDataSetNames, level);
			
			if (k < rowCount-1) {
				writer.write(",");
			}
		}
		writer.write("\n");
		writeIndent(level);
		writer.write("]");
	}

	/**
	 * Advances dataInput past every row of a group, and through readRowAndChildren past its
	 * children's rows, without writing output. It applies the same early returns as the writers,
	 * so a missing group or a field-less parameter group consumes nothing.
	 */
	private void readDataSetRows(IDataModule dataModule, String dataSetGrpName, int level, boolean isMetadata) throws IOException {
		IDataSetGrp dataSetGrp = dataModule.GetDataSetGrp(dataSetGrpName);
		if (dataSetGrp == null)
			return;
		IBasicField[] meta = dataSetGrp.GetMetaSet().GetDataFields();
		IBasicField[] calcMeta = dataSetGrp.GetMetaSet().GetCalcFields();
		
		if (dataSetGrpName.equals(paramGroupName) && meta.length == 0 && calcMeta.length == 0) {
			return;
		}
		
		int dataSetID = dataSetGrp.GetSetIDIndex();
		int rowCount = dataSetGrp.GetDataSet(dataSetID).GetRowCount();
		
		if (dataInput == null) {
			dataInput = DataModuleUtil.toDataInputStream(dataSetGrp.GetDataSet(dataSetID).GetOutputStream().GetBytes());
		}

		/**
		 * row 읽기
		 */
		String[] DataSets = DataModuleUtil.getChildDataSetNames(dataModule, dataSetGrpName);
		for (int k = 0; k < rowCount; k++) {
			readRowAndChildren(dataModule, meta, calcMeta, DataSets, level, isMetadata);
		}
		/**
		 * end row
		 */
	}
	public String toJsonString(String value) {
		OZStringBuffer wr = new OZStringBuffer();
		wr.writeChar('"');
		char c;
		int len = value.length();

		for (int i = 0; i < len; i++) {
			c = value.charAt(i);
			if (c >= ' ') {
				if ((c == '\\') || (c == '"')) {
					wr.writeChar('\\');
				}
				wr.writeChar(c);
			} else {
				switch (c) {
				case '\b':
					wr.write("\\b");
					break;
				case '\t':
					wr.write("\\t");
					break;
				case '\n':
					wr.write("\\n");
					break;
				case '\f':
					wr.write("\\f");
					break;
				case '\r':
					wr.write("\\r");
					break;
				default:
					wr.write("\\u00" + toHex(value.charAt(i)));
				}
			}
		}
		wr.writeChar('"');
		return wr.toString();
	}
	
	private static String hexDigits = "0123456789ABCDEF";

	/**
	 * Returns two uppercase hex digits for a value from 0 to 255: high digit hex / 16, low digit
	 * hex % 16, so 31 gives 1F. Values of 256 or more throw StringIndexOutOfBoundsException.
	 */
	public String toHex(int hex) {
		return "" + hexDigits.charAt(hex / 16) + hexDigits.charAt(hex % 16);
	}

	/**
	 * Reads one column value of the given java.sql.Types code and returns it as a JSON literal.
	 * Binary and clob values are written as base64 data URIs.
	 * @param inputStream
	 * @param colType
	 * @return
	 * @throws IOException
	 */
	public String readValueAsJson(OZDataInputStream inputStream, int colType) throws IOException {
		// Each type consumes a fixed pattern, and a mismatch shifts every later value in the
		// stream. Character, float, bigint, integer, real, clob and unlisted types read a null
		// flag first, and numeric and decimal read a string that counts as null when empty.
		// Tinyint, smallint and date/time types treat MIN_VALUE as null, binary types read a
		// length first, and the -7 case reads a bare boolean that never yields null.
		boolean isNull = false;
		switch (colType) {
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			isNull = inputStream.readBoolean();
			if (!isNull) return toJsonString(inputStream.readUTF2());
			else return "null";

		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			{
				String value = inputStream.readUTF2();
				if (value != null && value.length() != 0) {
					return value +"";
				} else {
					return "null";
				}
			}

		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			isNull = inputStream.readBoolean();
			if (!isNull) {
				double value = inputStream.readDouble();
				return value + "";
			} else {
				return "null";
			}

		case -6: // tinyint
		case java.sql.Types.SMALLINT:
			int int6value = inputStream.readInt();
			if (int6value == Integer.MIN_VALUE) {
				return "null";
			} else {
				return int6value + "";
			}
	
		case -7: // boolean
			boolean b7value = inputStream.readBoolean();
		
			return b7value + "";
		case java.sql.Types.BIGINT:
			isNull = inputStream.readBoolean();
			if (!isNull) {
				long value = inputStream.readLong();

				return value + "";
			} else {
				return "null";
			}
		case java.sql.Types.INTEGER: 
			isNull = inputStream.readBoolean();
			int int7value = 0;
			if (!isNull) {
				int7value = inputStream.readInt();
		
				return int7value + "";
			} else {
				return "null";
			}
		case java.sql.Types.REAL: // real 7 
			isNull = inputStream.readBoolean();
			if (!isNull) {
				float value = inputStream.readFloat();
				 
				return value + "";
			} else {
				return "null";
			}
		
		// Dates, times and timestamps are emitted as the raw long number, not as formatted text.
		case java.sql.Types.DATE: // datetype
			long value91 = inputStream.readLong();
			if (value91 == Long.MIN_VALUE) {
				return "null";
			} else {
				return value91 + "";
			}
		case java.sql.Types.TIME: // timetype
			long value92 = inputStream.readLong();
			if (value92 == Long.MIN_VALUE) {
				return "null";
			} else {
				return value92 + "";
			}
		case java.sql.Types.TIMESTAMP: //timestamptype 
			long value93 = inputStream.readLong();
			if (value93 == Long.MIN_VALUE) {
				return "null";
			} else {
				return value93 + "";
			}
	
		case java.sql.Types.BINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.BLOB:
			// The length prefix comes first; zero or negative means null, and no bytes are read.
			// The loop reads until the buffer is full or read returns 0 or -1, so a short stream
			// leaves trailing zero bytes.
			int binsize  = inputStream.readInt();
			if (binsize <= 0) {
				return "null";
			}
			byte[] ba = new byte[binsize];
			int len = 0;
			int temp = 0;
			while (0 < (temp = inputStream.read(ba, len, binsize - len))) {
				len = len + temp;
			}
			StringBuffer imgData = new StringBuffer();
			
			// The result is a data URI with an empty media type. In compressed mode the bytes are
			// gzipped first and the media type says so.
			if (!compressed) {
				imgData.append("data:;base64,");
				imgData.append(new String(Base64.encode(ba)));
			} else {
				// gzip한다.
				ByteArrayOutputStream zipped = compress(new ByteArrayInputStream(ba));
				imgData.append("data:application/x-gzip-compressed;base64,");
				imgData.append(new String(Base64.encode(zipped.toByteArray())));
			}
			return toJsonString(imgData.toString());
		case java.sql.Types.CLOB:
			isNull = inputStream.readBoolean();
			if (!isNull) {
				String clobstring = inputStream.readUTF2();
				// base64, gzipped first when compressed
				byte[] clobBytes = clobstring.getBytes("UTF-8");
				StringBuffer clobData = new StringBuffer();
				if (!compressed) {
					clobData.append("data:;base64,");
					clobData.append(Base64.encode(clobBytes));
				}
				else {
					// gzip한다.
					ByteArrayOutputStream zipped = compress(new ByteArrayInputStream(clobBytes));
					clobData.append("data:application/x-gzip-compressed;base64,");
					clobData.append(new String(Base64.encode(zipped.toByteArray())));
				}
				return toJsonString(clobData.toString());
			} else {
				return "null";
			}
		// Any type not listed falls back to the character pattern: a null flag, then a string.
		default:
			isNull = inputStream.readBoolean();
			if (!isNull) {
				String value = inputStream.readUTF2();
				return toJsonString(value);
			} else {
				return "null";
			}

		}
	}
	
	/**
	 * Gzips everything readable from input into a new in-memory buffer. The gzip stream is closed
	 * in the finally block, which writes the trailer, so the returned buffer holds a complete gzip
	 * stream only after that close. Errors from close are swallowed.
	 */
	public ByteArrayOutputStream compress(InputStream input) throws IOException {
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream rtnValue = null;
        try {
        	rtnValue = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(rtnValue);
            byte[] buf = new byte[1024];
            int len;
            // A read returning 0 keeps the loop going; only -1 ends it.
            while ((len = input.read(buf)) >= 0) {
                gzip.write(buf, 0, len);
            }
        } catch(IOException exception) {
            throw exception;
        } finally {
            try {
                if (gzip != null) gzip.close();
            } catch(IOException ioexcp) {
            }
        }
        return rtnValue;
    }
	
}
