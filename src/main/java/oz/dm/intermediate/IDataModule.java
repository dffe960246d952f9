/*
 * Holds an ordered list of data set groups and an address, and reads and writes them on the
 * framework's data streams. A shell is written as the address, then a header that counts and
 * describes only non-hidden groups, then a body size. ReadCachedData with type 3 reads those same
 * parts back in that order and then the records. Raw body bytes go into one DMOutputStream that
 * SetOutputStream hands to every data set. Real-time cache writes go to that stream, or to a
 * separate one after SetConcurrentFlag, and are skipped while real-time caching is off.
 */
package oz.dm.intermediate;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Address;
import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class IDataModule implements IIO
{
	protected static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".IDataModule");

	public static final int SERVER_BASE = 0x10;
    public static final int SERVER_BASIC = 0x11;
    public static final int SERVER_FILE = 0x13;

	/**
	 * Body byte stream shared by every data set after SetOutputStream; its size is used by
	 * GetBodySize and WriteShell.
	 */
	protected DMOutputStream rawData = null;
	/**
	 * Target of the WriteRTCache methods only once concurrentFlag is set; this class reads it but
	 * never assigns it.
	 */
	protected DMOutputStream rawRTData = null;
	/**
	 * Keyed by file path: CleanUpHiddenSet closes each stream and deletes the file of the same
	 * name.
	 */
	protected Hashtable m_hiddenSetStream = new Hashtable();
	protected Vector dataSetGrpList = null;
	/**
	 * Zero means not yet known; ReadCachedData type 3 sets it from the stream.
	 */
	protected int bodySize = 0;
	protected Address address = null;
	/**
	 * Set one way by SetConcurrentFlag; nothing here resets it to false.
	 */
	protected boolean concurrentFlag = false;

	public IDataModule() throws IOException
	{
		dataSetGrpList = new Vector();
		if(dataSetGrpList == null) throw new IOException("out of memory");
		address = new Address();
		if(address == null) throw new IOException("out of memory");
	}

	public int GetBodySize()
	{
		// A non-zero bodySize wins; otherwise the live stream size is used, e.g. bodySize 0 with
		// 120 bytes in rawData gives 120, and bodySize 500 gives 500.
		return bodySize == 0 ? (rawData == null ? 0:rawData.size()):bodySize;
    }

    public void AddDataSetGrp(IDataSetGrp obj)
	{
		dataSetGrpList.addElement(obj);
	}

    public IDataSetGrp GetDataSetGrp(int index)
	{
		// Index must be non-negative; a negative value is not caught here and reaches
		// Vector.elementAt.
		if(index >= dataSetGrpList.size()) return null;
		return (IDataSetGrp)dataSetGrpList.elementAt(index);
	}

    public IDataSetGrp GetDataSetGrp(String name)
	{
		IDataSetGrp funObj = null;
		// Linear search in list order, so with duplicate names the first group wins; no match
		// returns null.
		for(int dsgIndex = 0; dsgIndex < dataSetGrpList.size(); dsgIndex++)
		{
			funObj = (IDataSetGrp)dataSetGrpList.elementAt(dsgIndex);
			if(funObj.GetDataSetName().equals(name))
				return funObj;
		}
		return null;
	}

	public int GetDataSetGrpSize()
	{
		return dataSetGrpList.size();
    }
    
    /**
     * Sums GetRawDataSize of every data set in every group, hidden ones included, unlike
     * GetBodySize, which measures the stream.
     */
    public int GetSize()
    {
        int s = 0;
        for(int dsgIndex = 0; dsgIndex < dataSetGrpList.size(); dsgIndex++)
        {
            IDataSetGrp g = (IDataSetGrp)dataSetGrpList.elementAt(dsgIndex);
            for(int i = 0; i < g.GetDataSetSize(); i++)
            {
                s += g.GetDataSet(i).GetRawDataSize();
            }
        }
        return s;
    }

	public void SetAddress(String ip,int rawport,String hostname,int httpport)
	{
		address.SetAddress(ip,rawport,hostname,httpport);
	}

	public Address GetAddress()
	{ 
		return address; 
	}

	public void ReadAddress(OZDataInputStream instr) throws IOException
	{
		address.Read(instr);
	}

	public void ReadHeader(OZDataInputStream instr) throws IOException
	{
		// The count comes first; new groups are appended after any already held, so a second call
		// adds to the list rather than replacing it.
		int dsgSize = instr.readInt();
		IDataSetGrp dataSetGrp;
		for(int dsgIndex = 0; dsgIndex < dsgSize; dsgIndex++)
		{
			dataSetGrp = new IDataSetGrp();
			dataSetGrp.ReadHeader(instr);
			dataSetGrpList.addElement(dataSetGrp);
		}
	}

	public void ReadRecords(OZDataInputStream instr,int tableCache) throws IOException
	{
		// Records are read in group-list order, so ReadHeader must have built the list first.
		for(int fIndex = 0; fIndex < dataSetGrpList.size(); fIndex++)
		{
			((IDataSetGrp)dataSetGrpList.elementAt(fIndex)).ReadRecords(instr);
		}
	}

	public void WriteAddress(OZDataOutputStream outstr) throws IOException
	{
		address.Write(outstr);
	}

	public void WriteHeader(OZDataOutputStream outstr) throws IOException
	{
		int dataSetGrpsize = dataSetGrpList.size();
		int trueCount = 0;

		IDataSetGrp dataSetGrp;
		// A counting pass is needed because the count must precede the headers; e.g. three groups
		// with the middle one hidden writes 2 and then the headers of groups 0 and 2.
		for(int dsgIndex = 0; dsgIndex < dataSetGrpsize; dsgIndex++)
		{
			dataSetGrp = (IDataSetGrp)dataSetGrpList.elementAt(dsgIndex);
			if(!dataSetGrp.GetHidden())
				trueCount++;
		}
		outstr.writeInt(trueCount);

		for(int dsgIndex = 0; dsgIndex < dataSetGrpsize; dsgIndex++)
		{
			dataSetGrp = (IDataSetGrp)dataSetGrpList.elementAt(dsgIndex);
			if(dataSetGrp.GetHidden()) continue;
			dataSetGrp.WriteHeader(outstr);
		}
	}

	public void WriteHeader(OZDataOutputStream stream, String grpName, int dsIndex) throws IOException
	{
		// Writes a one-entry header for a single data set; grpName must match a group, since a
		// null lookup result is dereferenced.
		stream.writeInt(1);
		IDataSetGrp dsGrp = GetDataSetGrp(grpName);
		dsGrp.WriteHeader(stream, dsIndex);
	}

	public void WriteRecords(OZDataOutputStream outstr) throws IOException
	{
		int dataSetGrpsize = dataSetGrpList.size();

		// Uses the same hidden filter as WriteHeader, so the records line up with the headers that
		// were written.
		for(int dsgIndex = 0; dsgIndex < dataSetGrpsize; dsgIndex++)
		{
			IDataSetGrp dataSetGrp = (IDataSetGrp)dataSetGrpList.elementAt(dsgIndex);
			if(!dataSetGrp.GetHidden())
				dataSetGrp.WriteRecords(outstr);
		}
	}

	public void WriteShell(OZDataOutputStream outstr) throws IOException
	{
		WriteAddress(outstr);
		WriteHeader(outstr);

		// The body size comes from the stream, not from the bodySize field; no records are written
		// by the shell.
		outstr.writeInt(rawData == null ? 0:rawData.size());
	}

	public abstract DMOutputStream GetOutputStream(boolean readStreamFlag, String name);

	public DMOutputStream GetRTOutputStream()
	{ return rawRTData; }

	public abstract DMOutputStream GetShadowSourceStream(String dataSetGrpName) throws IOException;
	public abstract void cleanShadowSourceStream(String dataSetGrpName);

	public void SetOutputStream()
	{
		IDataSet dataSet;
		IDataSetGrp dataSetGrp;

		// A null rawData is only logged; it is still handed to every data set below.
		if(rawData == null)
			cat.error("[SetOutputStream]: raw data is null");

		// Hidden groups get the stream too, so every data set writes into the same body.
		for(int dsgIndex = 0; dsgIndex < dataSetGrpList.size(); dsgIndex++)
		{
			dataSetGrp = (IDataSetGrp)dataSetGrpList.elementAt(dsgIndex);
			for(int dsIndex = 0; dsIndex < dataSetGrp.GetDataSetSize(); dsIndex++)
			{
				dataSet = dataSetGrp.GetDataSet(dsIndex);
				dataSet.SetOutputStream(rawData);
			}
		}
	}

	OZDataInputStream cachedDataStream = null;
	public void SetCachedDataStream(OZDataInputStream instr)
	{cachedDataStream = instr;}

	public void FillUp()
	{
		IDataSetGrp dataSetGrp;
		IDataSet dataSet;

		for(int dsgIndex = 0; dsgIndex < dataSetGrpList.size(); dsgIndex++)
		{
			dataSetGrp = (IDataSetGrp)dataSetGrpList.elementAt(dsgIndex);
			// A group's protocol name comes from its first data set; an empty group gets the fixed
			// name "ByteArraySet".
			if(dataSetGrp.GetDataSetSize() > 0)
			{
				dataSet = dataSetGrp.GetDataSet(0);
				dataSetGrp.SetProtocolName(dataSet.GetProtocolName());
			}
			else
				dataSetGrp.SetProtocolName("ByteArraySet");
		}
    }
    
    public void CleanUpHiddenSet()
    {
        // A close or delete failure is only logged and does not stop the loop; entries stay in the
        // table, so a later call retries them.
        for (Enumeration e = m_hiddenSetStream.keys(); e.hasMoreElements();) 
        {
            String name = (String)e.nextElement();
            DMOutputStream dos = (DMOutputStream)m_hiddenSetStream.get(name);
            try
            {
                dos.close();
            }
            catch(Exception ex)
            {
                cat.debug("Can't close "+name, ex);
            }
            File file = new File(name);
            if(file.exists())
            {
                if(!file.delete())
                    cat.debug("Fail to delete "+name);
            }
        }
    }

	public void CleanUp() throws IOException
	{
	}

    public abstract int GetType();

    public abstract void Read(String nFile) throws IOException;

	public abstract void Read(FileInputStream instr) throws IOException;

	public abstract void Write(FileOutputStream outstr) throws IOException;

	public abstract void Read(OZDataInputStream instr) throws IOException;

	public abstract void Write(OZDataOutputStream outstr) throws IOException;

    public abstract void Write(OZDataOutputStream outstr,String wrtID, int nc) throws IOException;

	public abstract void Write(byte[] record, int psize) throws IOException;

	public abstract void Close() throws IOException;

	public abstract void SetOutputStream(DMOutputStream stream);

	/**
	 * Each WriteRTCache method does nothing while rtNotCaching is true; otherwise it writes to
	 * rawData, or to rawRTData after SetConcurrentFlag, and that target must be non-null.
	 */
	public void WriteRTCacheAddress() throws IOException
	{
		if(!rtNotCaching)
		{
			if(!concurrentFlag)
				address.WriteRTCache(rawData);
			else
				address.WriteRTCache(rawRTData);
		}
	}

	public void WriteRTCacheInt(int value) throws IOException
	{
		if(!rtNotCaching)
		{
			if(!concurrentFlag)
				rawData.writeInt(value);
			else
				rawRTData.writeInt(value);
		}
	}

	public void WriteRTCacheUTF(String value) throws IOException
	{
		if(!rtNotCaching)
		{
			if(!concurrentFlag)
				rawData.writeUTF2(value);
			else
				rawRTData.writeUTF2(value);
		}
	}

	public void WriteRTCacheShort(short value) throws IOException
	{
		if(!rtNotCaching)
		{
			if(!concurrentFlag)
				rawData.writeShort(value);
			else
				rawRTData.writeShort(value);
		}
	}

	public void WriteRTCacheByte(byte value) throws IOException
	{
		if(!rtNotCaching)
		{
			if(!concurrentFlag)
				rawData.writeByte(value);
			else
				rawRTData.writeByte(value);
		}
	}

	public void WriteRTCache(byte[] value, int offset, int length) throws IOException
	{
		if(!rtNotCaching)
		{
			if(!concurrentFlag)
				rawData.write(value, offset, length);
			else
				rawRTData.write(value, offset, length);
		}
	}

	/**
	 * The base versions always throw; only subclasses that support cached data can use these
	 * calls.
	 */
	public void WriteCachedDataToOutputStream(OZDataOutputStream outstr) throws IOException
	{throw new IOException("unsupported");}

	public void WriteCachedData(OZDataOutputStream outstr, int nc) throws IOException
	{throw new IOException("unsupported");}

	public void ReadCachedData(OZDataInputStream instr, int dm_type) throws IOException
	{
		// Type 1 hands the whole stream to the subclass Read; type 3 reads address, header, body
		// size and records in the order WriteShell writes them; any other type reads nothing.
		if(dm_type == 1)
			Read(instr);
		else if(dm_type == 3)
		{
			ReadAddress(instr);
			ReadHeader(instr);
			// Storing this lets GetBodySize report the size even though no rawData stream exists
			// after a read.
			bodySize = instr.readInt();
			ReadRecords(instr,3);
		}
	}

	/**
	 * Session IDs accumulate with duplicates kept; the getter returns this same Vector, so caller
	 * changes show here.
	 */
	Vector dbSessionIDList = new Vector();
	public void addDBSessionID(String sessionID)
	{dbSessionIDList.addElement(sessionID);}

	public Vector getDBSessionIDList()
	{return dbSessionIDList;}

	private boolean rtNotCaching = false;
	public void SetRTNotCaching(boolean flag)
	{rtNotCaching = flag;}

	public boolean GetRTNotCaching()
	{return rtNotCaching;}

	public void SetConcurrentFlag() throws IOException
	{concurrentFlag = true;}

    public void PrintInfo(PrintStream stream)
	{
		stream.println();
        stream.println("<< Data Module Info >>");
		stream.println("raw data(body) size : " + GetBodySize());
		address.PrintInfo(stream);
		stream.println("data set group count: " + dataSetGrpList.size());
		for(int idx = 0; idx < dataSetGrpList.size(); idx++)
		{
			((IDataSetGrp)dataSetGrpList.elementAt(idx)).PrintInfo(stream);
		}
		stream.println();
	}

	public String ToString()
	{
		// Reports the bodySize field directly, so it can show 0 where PrintInfo, which calls
		// GetBodySize, shows the stream size.
		String returnStr = new String().concat("<< Data Module Info>><BR>");
		returnStr = returnStr.concat("raw data(body) size: " +
			Integer.toString(bodySize)).concat("<BR>");
		returnStr = returnStr.concat(address.ToString());
		returnStr = returnStr.concat("data set group count: " + 
			Integer.toString(dataSetGrpList.size()) + "<BR>");

		for(int idx = 0; idx < dataSetGrpList.size(); idx++)
		{
			IDataSetGrp dataSetGrp = (IDataSetGrp)dataSetGrpList.elementAt(idx);
		}
		returnStr = returnStr.concat("<BR>");
		return returnStr;
	}
}
