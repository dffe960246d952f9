/*
 * Holds one data set whose records sit in a shared input stream, where each row is found through a
 * list of RecordInfo position/length entries indexed by row number. Subclasses supply first, next
 * and move to read records into the fields of the HCMetaSet, and EOF compares the row cursor with
 * rowCount. CreateTmpl copies every record to a new output and rewrites each RecordInfo to its new
 * offset, which WriteRecords then serializes, unless SetDummyRecordInfo has filled a separate
 * table. Master/detail links are kept as a master set number and an array of detail set numbers.
 */
package oz.dm.hc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import oz.dm.MasterParamList;
import oz.dm.OZBindException;
import oz.dm.Sleeper;
import oz.dm.intermediate.RecordInfo;
import oz.dm.stream.DMInputStream;
import oz.dm.util.OZLinkedList;
import oz.dm.util.OZListIterator;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;

abstract public class HCAbstractDataSet implements HCDataSet
{
	protected HCMetaSet meta = null;
	protected Hashtable fieldHashtable = null; // 未使用
	/**
	 * currentRowIndex is the index of the next row to read, so a cursor equal to rowCount means
	 * end of data.
	 */
	protected int rowCount, currentRowIndex;
	protected int rawDataSize = 0;

	/**
	 * Entries are RecordInfo objects indexed by row number and must cover rows 0 to rowCount-1.
	 */
	protected OZLinkedList recordInfo = null;

	/**
	 * Created on first SetDummyRecordInfo call; when present, WriteRecords writes this table
	 * instead of recordInfo.
	 */
	protected RecordInfo[] dummyRecordInfo = null;

	protected DMInputStream iStream=null;
	protected Sleeper sleeper=null;
	private boolean isSet = false;
	private int masterSetNo = -1;
	private int[] detailSetNoArray=null;
	/**
	 * Next slot of dummyRecordInfo that SetDummyRecordInfo fills.
	 */
	private int dummyRecordIndex = 0;
	protected boolean threadFault = false;
	protected OZCPExceptionMessage exm = null;
	protected boolean isComplete = false;

	private int protocolType = 1;



	public int GetProtocolType()
	{
		return this.protocolType;
	}
	public void SetProtocolType(int type)
	{
		this.protocolType = type;
	}



	public HCAbstractDataSet()
	{
		fieldHashtable = new Hashtable();
		sleeper = new Sleeper();
	}

	public abstract void move(int no) throws OZBindException ;

 	public boolean EOF()
	{
		return (currentRowIndex>=rowCount);
	}

	public ResultSet getResultSet()
	{
		return new HCResultSet(this);
	}

	private Map fieldMap = null;
	/**
	 * The cache is built from calculated fields first and then data fields, so a data field
	 * replaces a calculated field with the same exact name; a miss falls back to a
	 * case-insensitive scan that checks data fields before calculated ones, e.g. "amount" finds a
	 * field named "AMOUNT".
	 */
	public HCField getField(String name)
	{
		if (fieldMap == null)
		{
			fieldMap = new HashMap();
			BasicField[] fields = meta.GetCalcFields();
			for (int i=0; i<fields.length; i++)
				fieldMap.put(fields[i].getFieldName(), fields[i]);

			fields = meta.GetDataFields();
			for (int i=0; i<fields.length; i++)
				fieldMap.put(fields[i].getFieldName(), fields[i]);
		}

		HCField f = (HCField)fieldMap.get(name);
		if (f != null)
			return f;


		BasicField[] fields = meta.GetDataFields();
		for (int i=0; i<fields.length; i++)
			if (fields[i].getFieldName().equalsIgnoreCase(name)) return fields[i];
		fields = meta.GetCalcFields();
		for (int i=0; i<fields.length; i++)
			if (fields[i].getFieldName().equalsIgnoreCase(name)) return fields[i];

		return null;
	}

	/**
	 * Data fields come first and calculated fields follow; PrintInfo and GetParamValues rely on
	 * this combined order.
	 */
	public HCField[] getFields()
	{

		BasicField[] fields_a = meta.GetDataFields();
		BasicField[] fields_b = meta.GetCalcFields();

		int l_a = fields_a.length;
		int l_b = fields_b.length;

		HCField[] field_c = new HCField[l_a+l_b];

		System.arraycopy(fields_a,0,field_c,0,l_a);
		System.arraycopy(fields_b,0,field_c,l_a,l_b);

		return field_c;
	}

	public void setRowCount(int count)
	{
		this.rowCount = count;
	}
	public void SetCurrentRowIndex(int no)
	{
		this.currentRowIndex = no;
	}
	public int getRowCount()
	{
		return rowCount;
	}
	public int getRowNo()
	{
		return currentRowIndex;
	}
	public int getRowNo2()
	{
		return currentRowIndex;
	}
	public void SetRecordInfo(OZLinkedList input)
	{
		recordInfo = input;
	}
	/**
	 * Row numbers at or past rowCount throw before the record list is touched.
	 */
	public int GetRecordLength(int rowNo) throws IOException
	{
		if (rowNo >= rowCount )
			throw new IOException("out of memory");

		RecordInfo ri = (RecordInfo)recordInfo.get(rowNo);

		return ri.GetLength();
	}
	/**
	 * Returns the raw bytes of one record by reading its stored position and length from the
	 * shared input stream.
	 */
	public byte[] GetRecordData(int rowNo) throws IOException
	{
		if (rowNo >= rowCount)
			throw new IOException("out of boundary");

		RecordInfo ri = (RecordInfo)recordInfo.get(rowNo);

		int pos = ri.GetPos();
		int length = ri.GetLength();

		return iStream.GetBytes(pos,length);
	}

	/**
	 * rowCount must be set before the first call, because the table is sized from it; each call
	 * fills the next slot, so at most rowCount calls fit.
	 */
	public void SetDummyRecordInfo(int length,int pos){
		if(dummyRecordInfo == null){
			this.dummyRecordInfo = new RecordInfo[rowCount];
			for(int i=0; i<rowCount; i++)
				dummyRecordInfo[i] = new RecordInfo();
		}
		dummyRecordInfo[dummyRecordIndex++].SetInfo(pos,length);
	}

	public synchronized void SetInputStream(DMInputStream in)
	{
		this.iStream = in;
	}
	public synchronized DMInputStream GetInputStream()
	{
		return iStream;
	}
	public void SetRawDataSize(int size)
	{
		this.rawDataSize = size;
	}
	public int GetRawDataSize()
	{
		return rawDataSize;
	}
	public void Close() throws IOException
	{
		if (iStream != null)
		{
			iStream.close();
		}
	}

	/**
	 * Returns -1 when rowCount is 0, which CreateTmpl treats as empty record information.
	 */
	public int GetMaxLength()
	{
		int maxLength = -1;
		for (int i=0; i<rowCount; i++)
		{
			RecordInfo t = (RecordInfo)recordInfo.get(i);
			if (t.GetLength() > maxLength)
				maxLength = t.GetLength();
		}
		return maxLength;
	}

	public HCMetaSet GetMetaSet()
	{
		return meta;
	}
	public void SetMetaSet(HCMetaSet m)
	{
		this.meta = m;
		fieldMap = null;
	}

	/**
	 * Reads each record through one buffer sized to the longest record and writes it to out, then
	 * points its RecordInfo at tOffset plus the bytes written so far. Example: lengths 10 and 4
	 * with tOffset 100 become (100,10) and (110,4), and 14 is returned. The stored length is the
	 * count actually read.
	 */
	public int CreateTmpl(DataOutputStream out,int tOffset) throws IOException
	{
		if (iStream == null || rowCount == 0)
			return 0;

		byte buf[];
		int bLength, offset = 0;
		int maxLength = GetMaxLength();

		if (maxLength < 0)
			throw new IOException("Record Information is empty");

		buf = new byte[maxLength];
		if (buf == null)
			throw new IOException("out of memory");

		for (int i=0; i<rowCount; i++)
		{
			RecordInfo t = (RecordInfo)recordInfo.get(i);

			iStream.SetPos(t.GetPos(),t.GetLength());

			bLength = iStream.read(buf,0,t.GetLength());

			out.write(buf,0,bLength);

			t.SetInfo(tOffset+offset,bLength);

			offset += bLength;
		}
		return offset;
	}

	/**
	 * Header order is raw data size, row count, then an empty string.
	 */
	public void WriteHeader(OZDataOutputStream out) throws IOException
	{
		out.writeInt(rawDataSize);
		out.writeInt(rowCount);
		out.writeUTF2("");
	}

	/**
	 * The iterator is only created when rowCount is positive, so the loop below never runs with a
	 * null iterator.
	 */
	public void WriteRecords(DataOutputStream out) throws IOException
	{

		if(dummyRecordInfo == null){
			OZListIterator itr = null;
			if (rowCount > 0)
				itr = recordInfo.listIterator(0);

			RecordInfo t = null;
			for (int i=0; i<rowCount; i++)
			{
				t = (RecordInfo)itr.next();
				t.Write(out);
			}
		} else {
			for(int i=0; i<rowCount; i++)
				dummyRecordInfo[i].Write(out);
		}
	}

	public abstract void first();
	public abstract boolean next() throws OZBindException;

	/**
	 * Rewinds with first() before and after dumping the rows, so the cursor ends at the start; any
	 * exception stops the dump silently and may leave the output partial.
	 */
	public void PrintInfo(PrintStream out)
	{
		try
		{
			out.println("Data Set IsSet: "+isSet);
			out.println("master set no : "+masterSetNo);
			out.print("Detail Set NO Array	");
			if (detailSetNoArray != null)
			{
				for (int i=0; i<detailSetNoArray.length; i++)
					out.print(detailSetNoArray[i]+" ");
			}
			out.println();
			out.println();

			this.first();
			HCField[] field_c = getFields();
			int l_c = field_c.length;

			out.print("RowNo	");
			for (int i=0; i<l_c; i++)
				out.print(field_c[i].getFieldName()+"	");
			
					out.println();

			out.print("     	");
			for (int i=0; i<l_c; i++)
				out.print(typeName(field_c[i].getFieldType())+"	");
			out.println();
				
			out.println("-----------------------------------------------------------");

			while( this.next() )
			{
				out.print(getRowNo()+"	");

				for (int i=0; i<l_c; i++)
				{
					out.print((field_c[i].isNull() ? "NULL" : 
							field_c[i].getString())+"	");
				}
				out.println();
			}
			out.println();

			this.first();
		}catch (Exception e){}
	}

	/**
	 * Positions with move(masterRowNo+1) and reads one row with next(); if no row is read the list
	 * comes back empty. Only fields flagged as parameters are added, with their current string
	 * value and type.
	 */
	public MasterParamList GetParamValues(int masterRowNo) throws OZBindException
	{
		MasterParamList pl = new MasterParamList();

		HCField[] f_c = getFields();

		this.move(masterRowNo+1);
		if (!this.next())
			return pl;

		if (f_c != null)
		{
			for (int i=0; i<f_c.length; i++)
			{
				if (!f_c[i].getIsParameter()) continue;
				pl.Add(f_c[i].getFieldName(), f_c[i].getString(), f_c[i].getFieldType());
			}
		}
		return pl;
	}

	public void SetThreadFault(boolean fault)
	{
		this.threadFault = fault;
	}

	public void SetCPException( OZCPExceptionMessage exm )
	{
		this.exm = exm;
	}
	public OZCPExceptionMessage GetCPException()
	{
		return this.exm;
	}
	public boolean GetThreadFault()
	{
		return this.threadFault;
	}
	public boolean GetIsSet()
	{
		return isSet;
	}
	public void SetIsSet(boolean isSet)
	{
		this.isSet = isSet;
	}

	public int GetMasterSetNo()
	{
		return masterSetNo;
	}
	public void SetMasterSetNo(int m)
	{
		this.masterSetNo = m;
	}

	/**
	 * Returns the index within detailSetNoArray that holds the given set number, or -1; the array
	 * must already be set.
	 */
	public int SearchRowNo(int tmp)
	{
		for(int i=0; i<detailSetNoArray.length; i++)
		{
			if(detailSetNoArray[i] == tmp)
				return i;
		}
		return -1;
	}
	public int[] GetDetailSetNoArray()
	{
		return detailSetNoArray;
	}
	public void SetDetailSetNoArray(int[] array)
	{
		detailSetNoArray = array;
	}
	public boolean GetIsComplete()
	{
		return isComplete;
	}

	public boolean IsContainData()
	{
		return (this.rowCount > 0);
	}

	private String name = "";
	public void setName( String name )
	{
		this.name = name;
	}
	public String getName()
	{
		return name;
	}

	private Hashtable calfieldScriptHash;

	final public  Hashtable getCalfieldScriptHash() {
		return calfieldScriptHash;
	}

	final public void setCalfieldScriptHash(Hashtable calfieldScriptHash) {
		this.calfieldScriptHash = calfieldScriptHash;
	}

	/**
	 * Maps java.sql.Types constants to names for the type row in PrintInfo; every other code gets
	 * the fallback string.
	 */
	public String typeName(int value)
	{
		if (value == java.sql.Types.BIT)
			return "BIT";
		else if (value == java.sql.Types.TINYINT)
			return "TINYINT";
		else if (value == java.sql.Types.SMALLINT)
			return "SMALLINT";
		else if (value == java.sql.Types.INTEGER)
			return "INTEGER";
		else if (value == java.sql.Types.BIGINT)
			return "BIGINT";
		else if (value == java.sql.Types.FLOAT)
			return "FLOAT";
		else if (value == java.sql.Types.REAL)
			return "REAL";
		else if (value == java.sql.Types.DOUBLE)
			return "DOUBLE";
		else if (value == java.sql.Types.NUMERIC)
			return "NUMERIC";
		else if (value == java.sql.Types.DECIMAL)
			return "DECIMAL";
		else if (value == java.sql.Types.CHAR)
			return "CHAR";
		else if (value == java.sql.Types.VARCHAR)
			return "VARCHAR";
		else if (value == java.sql.Types.LONGVARCHAR)
			return "LONGVARCHAR";
		else if (value == java.sql.Types.DATE)
			return "DATE";
		else if (value == java.sql.Types.TIME)
			return "TIME";
		else if (value == java.sql.Types.TIMESTAMP)
			return "TIMESTAMP";
		else if (value == java.sql.Types.BINARY)
			return "BINARY";
		else if (value == java.sql.Types.VARBINARY)
			return "VARBINARY";
		else if (value == java.sql.Types.LONGVARBINARY)
			return "LONGVARBINARY";

		return "OHTER";
	}
}
