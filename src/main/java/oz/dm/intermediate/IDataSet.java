/*
 * Records where each row's bytes lie in an output stream and reads and writes that row layout with
 * a small header. While filling, a caller calls SetStartPosition, writes a row to the stream, then
 * next(), which appends a RecordInfo for that span and advances the start. SetRowCount can instead
 * preallocate entries, which SetRecordInfo fills in order through recordIndex. Headers carry raw
 * data size, row count and a string. Text is converted between two charsets only when both are set
 * and differ, and decimal strings can have a leading zero added or removed.
 */
package oz.dm.intermediate;

import com.ralreto.jdbc.OZResultSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oz.dm.stream.DMOutputStream;
import oz.dm.util.OZLinkedList;
import oz.dm.util.OZListIterator;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.OZConnection;
import oz.util.StringUtil2;

public abstract class IDataSet
{
	public static final boolean NULL_FLAG = true;
	public static final boolean NOT_NULL_FLAG = false;
	public static final String NULL_MARK = "";

	public static final int BYTEARRAY_DATA_SET = 1;
	public static final int UTF_DATA_SET = 2;

	protected int rowCount = 0; // the number of all records
	protected OZLinkedList rInfo = null; // keep start Pos and length of each records
	protected int rawDataSize = 0;
	protected DMOutputStream oStream = null;
	/**
	 * Cursor used by SetRecordInfo; Reset rewinds it only after every row has been filled.
	 */
	private int recordIndex = 0;
	protected int setID;
	private IMetaSet metaSet = null;

	/**
	 * Stream offset where the current row began; next() moves it to the stream's current size.
	 */
	private int startPosition = 0;

	/**
	 * Recomputed whenever either charset is set; setNeedNotEncode overrides it until the next such
	 * call.
	 */
	private boolean needNotEncode = true;
	private String encodeSet;
	private String decodeSet;

	private boolean bytesFlag = false;
	protected HttpServletRequest request = null;
	protected OZConnection ozconn = null;

	protected RowData[] rowValues;

	public IDataSet()
	{ }

	public IDataSet(IMetaSet ms)
	{
		metaSet = ms;
	}

	public int GetSetID()
	{ return this.setID; }

	public void SetSetID(int set)
	{ this.setID = set; }

	public void SetRowCount(int cnt)
	{
		this.rowCount = cnt;
		// Preallocates only when no list exists yet; an existing list is kept even if its length
		// differs from cnt.
		if (rowCount > 0 && rInfo == null) {
			rInfo = new OZLinkedList();
			for (int idx = 0; idx < rowCount; idx++) {
				rInfo.addLast(new RecordInfo());
			}
		}
	}

	public void SetRecordInfo(int EndPos, int Length)
	{
        // With rowCount 0 no list exists, so the call is ignored; at most rowCount calls fit
        // before Reset.
        if (rowCount == 0)
            return;
		((RecordInfo)rInfo.get(recordIndex)).SetInfo(Length, EndPos);
		recordIndex++;
	}

	public void SetRecordInfo(OZLinkedList rInfo)
	{ this.rInfo = rInfo; }

	public void Reset()
	{
		// A partially filled list keeps its cursor, so filling resumes where it stopped.
		if(recordIndex == rowCount) recordIndex = 0;
	}

	public OZLinkedList GetRecordInfo()
	{ return this.rInfo; }

	public int GetRowCount()
	{ return this.rowCount; }

	public void ReadRecords(OZDataInputStream instr) throws IOException
	{
		if(rInfo == null) {
			rInfo = new OZLinkedList();
			for (int idx = 0; idx < rowCount; idx++) {
				RecordInfo r = new RecordInfo();
				rInfo.addLast(r);
			}
		}
		RecordInfo r = null;
		// With rowCount 0 no iterator is made and the loop never runs.
		OZListIterator li = (rowCount > 0) ?
			rInfo.listIterator(0):null;
		for(int rIdx = 0; rIdx < rowCount; rIdx++)
		{
			r = (RecordInfo)li.next();
			r.Read(instr);
		}
	}

	public void ReadRecords(OZDataInputStream instr, int tbl_cache) throws IOException
	{
		// Unlike the overload above, this needs rInfo to already hold rowCount entries.
		for(int rIdx = 0; rIdx < rowCount; rIdx++)
		{
			RecordInfo r = (RecordInfo)rInfo.get(rIdx);
			r.Read(instr,tbl_cache);
		}
	}

	public void ReadHeader(OZDataInputStream instr) throws IOException
	{
		rawDataSize = instr.readInt();
		rowCount = instr.readInt();

		// The trailing string is read only to consume it; its value is not kept.
		String IOExceptionMSG = instr.readUTF2();
	}

	public void WriteRecords(OZDataOutputStream outstr, int sessionNo) throws IOException
	{
		RecordInfo r;
		int curPos = 0;
		OZListIterator li = (rowCount > 0) ?
			rInfo.listIterator(0):null;
			
		for(int rIdx = 0; rIdx < rowCount; rIdx++)
		{
			r = (RecordInfo)li.next();
			// Each record's Write result is added to curPos and passed as the next record's
			// position, e.g. 10 returned by the first makes the second start at 10.
			curPos += r.Write(outstr,curPos, sessionNo);
		}  
	}

	public void WriteHeader(OZDataOutputStream outstr) throws IOException
	{
        // A zero size is fixed from the stream the first time a header is written; later stream
        // growth is not reflected.
        rawDataSize = rawDataSize == 0 ? (oStream == null ? 0 : oStream.size())
		 : rawDataSize;

		outstr.writeInt(rawDataSize);
		outstr.writeInt(rowCount);

		String dummy="";
		outstr.writeUTF2(dummy);
	}

	public void WriteCacheHeader(DMOutputStream outstr) throws IOException
	{
        // Same layout as WriteHeader, written to a DMOutputStream instead.
        rawDataSize = rawDataSize == 0 ? (oStream == null ? 0 : oStream.size        ())
		 : rawDataSize;
		outstr.writeInt(rawDataSize);
		outstr.writeInt(rowCount);

		String dummy="";
		outstr.writeUTF2(dummy);
	}

	public void WriteDM(byte[] record, int offset, int length) throws
			IOException {
		oStream.write(record,offset,length);
	}

	public void WriteData(OZDataOutputStream outstr, DMOutputStream stream)
			throws IOException {
		RecordInfo r = null;
		byte[] value = null;

		// Each row's bytes are copied from the given stream by position and length and written
		// back to back, with no length prefixes.
		for (int rIdx = 0; rIdx < rowCount; rIdx++) {
			r = (RecordInfo) rInfo.get(rIdx);
			value = stream.GetBytes(r.GetPos(), r.GetLength());
			outstr.write(value, 0, value.length);
		}
	}

	public void SetRawDataSize(int size)
	{ rawDataSize = size; }

	public int GetRawDataSize()
	{ return rawDataSize; }

	public DMOutputStream GetOutputStream() throws IOException
	{
		// Flushed first so buffered bytes are counted; oStream must be non-null.
		oStream.flush();
		return oStream;
	}

	public void SetOutputStream(DMOutputStream newStream)
	{
		this.oStream=newStream;
	}

	public void Close() throws IOException 
	{
		if(oStream != null) {
			oStream.close();
			// Nulling the field makes a second Close a no-op.
			oStream = null;
		}
	}

	public void SetStartPosition()
	{ startPosition = oStream.size(); }

	public void next()
	{
		if(rInfo == null)
			rInfo = new OZLinkedList();

		rowCount++;
		// E.g. start 0 and 25 bytes written gives a RecordInfo of offset 0, length 25, and the
		// next row starts at 25.
		int endPosition = oStream.size();

		RecordInfo r = new RecordInfo();
		r.SetInfo(startPosition, endPosition - startPosition); // Length
		rInfo.addLast(r);

		startPosition = endPosition;
	}

	/**
	 * Real-time rows are only counted; no RecordInfo is kept for them.
	 */
	public void nextRealTime()
	{ rowCount++; }

	public void endup()
	{ }

	protected void DumpStream(OZDataOutputStream outSt, long streamSize, InputStream inputSt) throws IOException
	{
		byte[] buffer = new byte[4096];
		// null or 0 length returns a flag
		if(inputSt == null || streamSize == 0) {
			outSt.writeInt(0);
			return;
		}
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		int length = 0;

		while((length = inputSt.read(buffer)) != -1)
		{
			bufferStream.write(buffer,0,length);
		}
		// The prefix is the number of bytes actually read; streamSize only serves as the zero
		// test.
		outSt.writeInt(bufferStream.size());
		outSt.write(bufferStream.toByteArray(),0,bufferStream.size());
		try {
			// Errors from closing the input are ignored once the data has been written.
			inputSt.close();
		} catch(Exception e) {
		}

		bufferStream.close();	
	}

	protected void DumpReader(String readerData) throws IOException
	{
		// An empty string is written as null; only the flag goes to oStream in that case.
		if(readerData == null || readerData.length() == 0)
		{
			oStream.writeBoolean(NULL_FLAG);
		}
		else
		{
			oStream.writeBoolean(NOT_NULL_FLAG);
			oStream.writeUTF2(encode(readerData));
		}
	}

	protected void DumpReader(OZDataOutputStream outSt, long streamSize, Reader readerSt) throws IOException
	{
		char[] buffer = new char[4096];
		// null or 0 length returns a flag
		if(readerSt == null || streamSize == 0) {
			// Unlike the String overload, this writes to outSt, not to oStream.
			outSt.writeBoolean(NULL_FLAG);
			return;
		}
		StringBuffer bufferStream = new StringBuffer();
		int length = 0;

		while((length = readerSt.read(buffer)) != -1)
		{
			bufferStream.append(buffer,0,length);
		}
		readerSt.close();

		outSt.writeBoolean(NOT_NULL_FLAG);
		outSt.writeUTF2(encode(bufferStream.toString()));
	}

	public IMetaSet GetMetaSet()
	{
		return metaSet;
	}

	public void SetMetaSet(IMetaSet obj)
	{
		metaSet = obj;
	}

	public abstract int GetDataSetType();

	public abstract String GetProtocolName();

	public abstract Object fillData(Object obj, String orgCharset,
			int charsetID, boolean noEncodeFlag)
			throws SQLException, IOException;

	public abstract Object fillData(OZResultSet obj, String orgCharset,
			int charsetID, boolean noEncodeFlag)
			throws SQLException, IOException;

	public abstract Object fillDataRealTime(OZDataOutputStream outSt, OZResultSet obj, String orgCharset,
			int charsetID, boolean noEncodeFlag)
			throws SQLException, IOException;

	public abstract Object fillDataRealTime(OZDataOutputStream outSt, Object obj, String orgCharset,
			int charsetID, boolean noEncodeFlag)
			throws SQLException, IOException;

	public abstract void fillDataForShadowORG(byte[] obj, int dataEncType, int particleFlag) throws IOException;

	public abstract String encode2(String data);

	public void SetRowData(String name, int type, Object value, int columnCount, int columnIndex)
	{
		// The array is sized by the first call's columnCount; later calls reuse it and its RowData
		// objects row after row.
		if(rowValues == null)
			rowValues = new RowData[columnCount];

		if(rowValues[columnIndex] == null)
			rowValues[columnIndex] = new RowData(name, type, value);
		else
			rowValues[columnIndex].Set(name, type, value);
	}

	public Object GetRowDataValue(int columnIndex)
	{ return rowValues[columnIndex].value; }

	public void PrintInfo(PrintStream stream)
	{
        stream.println();
        stream.println("<< Abstract Data Set Info >>");
		stream.println("row count : " + rowCount);
		stream.println("index     : " + recordIndex);
		// Shows the live stream size while a stream is attached, otherwise the stored size.
		stream.println("raw data size : " + (oStream == null ? rawDataSize:oStream.size()));

		if(rInfo != null) {
			RecordInfo r = null;
			for(int rIdx = 0; rIdx < rowCount; rIdx++) {
				r = (RecordInfo)rInfo.get(rIdx);
			}
		}
		stream.println();
	}

	public String ToString()
	{
		String returnStr = new String().concat("<< Abstract Data Set Info >><BR>");

		returnStr = returnStr.concat("row count : " +
			Integer.toString(rowCount) + "<BR>");
		returnStr = returnStr.concat("index : " +
			Integer.toString(recordIndex) + "<BR>");
		returnStr = returnStr.concat("raw data size : " +
			Integer.toString((oStream == null ? rawDataSize:oStream.size()))
			+ "<BR>");

		if(rInfo != null) {
			RecordInfo r = null;
			// Needs rInfo to hold at least rowCount entries.
			for(int rIdx = 0; rIdx < rowCount; rIdx++) {
				r = (RecordInfo)rInfo.get(rIdx);
				returnStr = returnStr.concat(r.ToString());
			}
		}
		return returnStr;
	}

	public String encode(String text)
	{
		if(text == null)
		    return null;

        // Text is returned unchanged when either charset is unset or both are equal.
        if(needNotEncode)
	    	return text;

		return StringUtil2.convertEncoding(text, encodeSet, decodeSet);
	}

	public String encode(byte[] bText)
	{
		if(bText == null)
		    return null;

        // Without conversion the bytes are decoded with the platform default charset.
        if(needNotEncode)
	    	return new String(bText);

		return StringUtil2.decodeBytes(bText, decodeSet);
	}

	public void setEncodeSet(String set)
	{
		encodeSet = set;
		refreshNeedNotEncode();
	}

	public void setDecodeSet(String set)
	{
		decodeSet = set;
		refreshNeedNotEncode();
	}

	public boolean getNeedNotEncode()
	{ return needNotEncode; }

	public void setNeedNotEncode(boolean doEncode)
	{ needNotEncode = doEncode; }

	private void refreshNeedNotEncode()
	{
		// E.g. UTF-8 and ISO-8859-1 set differently gives false; a null on either side, or the
		// same name twice, gives true.
		if(encodeSet == null) {
			needNotEncode = true;
		} else {
			if(decodeSet == null) {
				needNotEncode = true;
			} else {
				if(decodeSet.equals(encodeSet)) {
					needNotEncode = true;
				} else {
					needNotEncode = false;
				}
			}
		}

	}

	private int numericDecimalDisplayZero = 0;
	public void setNumericDeciamlDisplayZero(int flag)
	{ numericDecimalDisplayZero = flag; }

	public int getNumericDeciamlDisplayZero()
	{ return numericDecimalDisplayZero; }

	// 0: unchanged, 1: add a leading zero, 2: strip the leading zero
	public String getNumericDecimalValue(String s) throws IOException
	{
		// E.g. mode 1 turns ".5" into "0.5" and "-.5" into "-0.5"; mode 2 turns "0.5" into ".5"
		// and "-0.5" into "-.5"; other modes return s as is.
		switch (getNumericDeciamlDisplayZero())
		{
			case 0:
				return s;
			case 1:
				if(s.startsWith("."))
					return "0"+s;
				else if(s.startsWith("-."))
					return "-0"+s.substring(1);
				else
					return s;
			case 2:
				if(s.startsWith("0."))
					return s.substring(1);
				else if(s.startsWith("-0."))
					return "-"+s.substring(2);
				else
					return s;
			default:
				return s;
		}
	}

	public boolean getBytes()
	{ return bytesFlag; }

	public void setBytes(boolean flag)
	{ bytesFlag = flag; }

	public void setHttpRequest(HttpServletRequest request)
	{ this.request = request; }

	public void setOZConnection(OZConnection ozconn)
	{ this.ozconn = ozconn; }

}
