/*
 * Response that ships a byte block for types 407 and 408. write drains an InputStream into memory
 * and sends its length, then its bytes. read turns the block back into a ByteArrayInputStream.
 * Other types carry only the class name, environment and type. The whole block is held in memory
 * on both sides.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import oz.dm.MemoryOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryResponseDistribution extends OZCPResponseAbstract implements OZRepositoryConst
{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseDistribution");
	private int messageType;
	/**
	 * Set by the sender before write; after read it holds the received bytes.
	 */
	private InputStream inputStream;
	public OZRepositoryResponseDistribution()
	{
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseDistribution");
	}

	public int getType()
	{
		return messageType;
	}
	
	public void setType(int type)
	{
		this.messageType = type;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void read(OZDataInputStream in) throws IOException
	{
		try
		{
			env.read(in);
			setType(in.readInt());

			switch(messageType)
			{
				case 407:
				case 408:
					setInputStream(readInputStream(in));
					break;

				default:
				break;
			}
		}
		catch(IOException e)
		{
			log.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException
	{
		try
		{
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch(messageType)
			{
				case 407:
				case 408:
					writeInputStream(out, getInputStream());
					break;
				default:
				break;
			}
			out.flush();
		}
		catch(IOException e)
		{
			log.error("Error occured in writing Message on network", e);
			throw e;
		}
	}	
	  
	/**
	 * Reads a length-prefixed byte block into an in-memory stream.
	 */
	private InputStream readInputStream(OZDataInputStream in) throws IOException
	{
		// A size of 0 gives an empty stream and skips the loop; a negative size makes the array
		// allocation throw NegativeArraySizeException.
		int size = in.readInt();

		byte buff[] = new byte[size];
		int num = 0;
		// A read may return fewer bytes than asked, so the loop repeats: with size 10 and a first
		// read of 6, num becomes 6 and the next call asks for 4.
		while(num < size) 
		{
			int len = size - num;
			int n = in.read(buff, num, len);
			// A negative count means the stream ended early; it is reported as EOFException
			// instead of being added to num.
			if(n < 0)
				throw new EOFException("Stream ended before " + size + " bytes were read");
			num += n;
		}

		return new ByteArrayInputStream(buff);
	}
	
	/**
	 * Writes the stream as a length-prefixed byte block; a null stream is written as length 0.
	 */
	private void writeInputStream(OZDataOutputStream out, InputStream itemInput) throws IOException
	{
		// A null stream still gets a length, so the reader receives an empty stream and stays
		// aligned with the data that follows.
		if(itemInput == null)
		{
			out.writeInt(0);
			return;
		}

		// The stream is buffered fully because its length must be written before any of its bytes.
		MemoryOutputStream buffer = new MemoryOutputStream();
		byte[] temp = new byte[1024];
		int read;
		// Copies in 1024-byte chunks until read returns -1; a 2500-byte stream whose reads fill
		// the buffer arrives as 1024, 1024 and 452.
		while((read = itemInput.read(temp)) >= 0)
		{
			buffer.write(temp, 0, read);
		}
		log.debug("Item Byte size: " + buffer.size());
		out.writeInt(buffer.size());
		buffer.writeTo(out);
		
		// The caller's stream is consumed and closed here, so it cannot be sent a second time.
		itemInput.close();
	}
	
	public String toString()
	{
		// Only the short class name is shown, with no type or size.
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		buf.append(getClassName().substring(getClassName().lastIndexOf(".") + 1));
		buf.append("] ");
				
		return buf.toString();
	}	
}
