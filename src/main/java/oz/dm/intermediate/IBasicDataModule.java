/*
 * Buffers a data module's body bytes in memory in rawData. Every read path parses the address, the
 * header, a body length int and the records, then copies exactly that many body bytes into rawData
 * and closes it. Write paths emit the same sequence and use rawData's size as the body length.
 * Concurrent mode adds a second buffer, rawRTData, which WriteCachedData uses. Per-group side
 * buffers are kept in m_hiddenSetStream under the key "_" plus the group name.
 */
package oz.dm.intermediate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;

import oz.dm.stream.BAOStream;
import oz.dm.stream.DMOutputStream;
import oz.dm.stream.DOStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public final class IBasicDataModule extends IDataModule
{
	public IBasicDataModule() throws IOException
	{
		rawData = new DOStream(new BAOStream());
		if(rawData == null) {
			throw new IOException("[Basic] : create outstream fail");			
		}
	}
	
	public IBasicDataModule(int initSize) throws IOException
	{
		rawData = new DOStream(new BAOStream(initSize));
		if(rawData == null) {
			throw new IOException("[Basic] : create outstream fail");			
		}
	}
	
	public int GetType()
	{
		return 1;
	}
	
	public byte[] GetBytes() throws IOException
	{
		if(rawData != null) {
			return rawData.GetBytes();
		}
		return null;
	}
	
	/**
	 * Copies bodySize bytes in chunks of at most 4096, capping each read at what remains. For
	 * bodySize 10000 and full reads, the chunks are 4096, 4096 and 1808.
	 */
	public void ReadBody(OZDataInputStream dis) throws IOException
	{
		int readNum, readSum = 0;
		byte[] buff = new byte[4096];
		if(buff == null) {
			throw new IOException("out of memory");
		}

		// A short read only loops again; the loop ends exactly when the copied total equals
		// bodySize.
		while(bodySize != readSum) {
			if ((bodySize - readSum) > buff.length)
				readNum = dis.read(buff, 0, 4096);
			else
				readNum = dis.read(buff, 0, bodySize - readSum);

			// A negative count means the stream ended before the declared body length.
			if(readNum < 0) {
				throw new IOException("[Error]: ReadBody => read error");
			}
			readSum += readNum;
			rawData.write(buff, 0, readNum);
		}
		// rawData is flushed and closed once the whole body is in.
		Close();
	}
	
	public void WriteBody(OZDataOutputStream dos)  throws IOException
	{
		dos.write(rawData.GetBytes(), 0, rawData.size());
		dos.flush();
	}	
	
	/**
	 * Loads the whole file into memory in one read and then parses it with the same steps as the
	 * stream overloads.
	 */
	public void Read(String file) throws IOException
	{
		RandomAccessFile  icf = new RandomAccessFile(file, "r");

		int fsize = (int)icf.length();
		byte[] tempb = new byte[fsize];
		icf.read(tempb, 0, fsize);
		icf.close();

		OZDataInputStream ois  = new OZDataInputStream(new ByteArrayInputStream(tempb));
		ReadAddress(ois);
		ReadHeader(ois);
		bodySize = ois.readInt();
		ReadRecords(ois, 3);
		ReadBody(ois);
		ois.close();
	}
	
	public void Read(FileInputStream fis) throws IOException
	{
		Date temp = null;		
		OZDataInputStream ois  = new OZDataInputStream(new BufferedInputStream(fis));
		ReadAddress(ois);
		ReadHeader(ois);
		bodySize = ois.readInt();
		temp = new Date();
		ReadRecords(ois, 3);
		temp = new Date();
		ReadBody(ois);
	
		ois.close();
	}

	/**
	 * Writes the same order the readers expect, using rawData's current size as the body length,
	 * and closes the file stream through oos.
	 */
	public void Write(FileOutputStream fos) throws IOException
	{
		OZDataOutputStream oos = new OZDataOutputStream(fos);
		WriteAddress(oos);
		WriteHeader(oos);
		if(rawData == null) {
			throw new IOException("raw data is null");
		}
		oos.writeInt(rawData.size());
		WriteRecords(oos);
		WriteBody(oos);
		oos.close();
	}
	
	public void Read(OZDataInputStream ois) throws IOException
	{
		ReadAddress(ois);
		ReadHeader(ois);
		bodySize = ois.readInt();
		ReadRecords(ois, 3);
		ReadBody(ois);
	}
	
	public void Write(OZDataOutputStream oos) throws IOException
	{
		WriteAddress(oos);
		WriteHeader(oos);
		if(rawData == null) {
			throw new IOException("raw data is null");
		}
		// Flushing here pushes the address, header and length out before the records.
		oos.writeInt(rawData.size());
		oos.flush();
		WriteRecords(oos);
		WriteBody(oos);
	}
	
	/**
	 * Writes a single group. The body length is written as 0, then that group's records and data
	 * are filtered by serviceID, with the data taken from rawData. An unknown group throws after
	 * the address and header are already written.
	 */
	public void Write(OZDataOutputStream oos, String setName, int serviceID) throws IOException
	{
		WriteAddress(oos);
		WriteHeader(oos, setName, serviceID);
		IDataSetGrp dsg = GetDataSetGrp(setName);
		if(dsg == null) {
			throw new IOException("there is not such a " + setName + " DataSet");
		}
		
		oos.writeInt(0);
		dsg.WriteRecords(oos, serviceID);
		dsg.WriteData(oos, rawData, serviceID);
	}

	public void Write(byte[] data, int len) throws IOException
	{
		rawData.write(data, 0, len);
	}

	public void Close() throws IOException
	{
		rawData.flush();
		rawData.close();
	}

	public void SetOutputStream(DMOutputStream out)
	{
	}
	
	/**
	 * Concurrent callers each get a fresh buffer registered under the group key. Otherwise all
	 * callers share rawData.
	 */
	public DMOutputStream GetOutputStream(boolean isConcurrent, String grpName)
	{
		if(isConcurrent) {
			String key = "_" + grpName;
			DOStream dout = new DOStream(new BAOStream());
			m_hiddenSetStream.put(key, dout);
			return dout;
		} else {
			return rawData;
		}
	}

	public DMOutputStream GetShadowSourceStream(String grpName) throws IOException{
		String key = "_" + grpName;
		DOStream dout = new DOStream(new BAOStream());
		m_hiddenSetStream.put(key, dout);
		return dout;
	}
	
	/**
	 * A key with no stream makes close fail; the exception is only logged at debug.
	 */
	public void cleanShadowSourceStream(String grpName){
		try {
			String key = "_" + grpName;
			DOStream dout = (DOStream)m_hiddenSetStream.remove(key);
			dout.close();
			dout = null;
		} catch (Exception e) {
			cat.debug("fail to clean GDS source stream of " + grpName,e);
		}
		
	}

	public void SetCachedDataStream(OZDataInputStream cachedDataStream)
	{
		this.cachedDataStream = cachedDataStream;
	}
		
	/**
	 * Requires SetCachedDataStream first. Copies in 4096-byte chunks, flushing each one, until
	 * read returns 0 or less.
	 */
	public void WriteCachedDataToOutputStream(OZDataOutputStream oos) throws IOException
	{
		byte[] buff = new byte[4096];
		int readSum = 0;
		int readNum = 0;
		while(true) {
			readNum = cachedDataStream.read(buff, 0, 4096);
			readSum += readNum;

			if(readNum <= 0) {
				break;
			}	
			oos.write(buff,0,readNum);
			oos.flush();
		}
	}
	
	public void WriteCachedData(OZDataOutputStream oos, int OperatingType) throws IOException
	{
		// 17 selects a full write of the module
		if(OperatingType == 17) {
			Write(oos);
		} else {
			byte[] data = null;
			if(!concurrentFlag) {
				rawData.flush();
				data = rawData.GetBytes();				
			} else {
				rawRTData.flush();
				data = rawRTData.GetBytes();
			}
			oos.write(data);
			oos.flush();
		}
	}

	public void SetConcurrentFlag() throws IOException
	{
		// rawRTData is created here, after the superclass call, and WriteCachedData needs it
		// whenever concurrent mode is on.
		super.SetConcurrentFlag();
		rawRTData = new DOStream(new BAOStream());
		if(rawRTData == null) {
			throw new IOException("[Basic] : create outstream fail");
		}
	}

	public void PrintInfo(PrintStream out)
	{
		out.println();
		out.println("<< Intermediate Basic DataModule >>");
		super.PrintInfo(out);
		out.println();
	}
}
