/*
 * Reads a realtime application stream of tagged messages into a single data set of one set list
 * held by hcdm. run reads one tag byte at a time and dispatches on it: 16 address, 17 header, 18
 * data, 19 complete, 20 finish, 21 end, 26 server exception. Any other tag closes everything and
 * fails with a protocol error. SetID must be called before the Set overloads that take an
 * HCDataModule, because they hand setName and dataSetIndex to InitRTApplicationStream, and
 * readData and completeSet pick the data set by dataSetIndex. A header must arrive before data,
 * complete or finish tags, since these use the setList that readHeader assigns.
 */
package oz.dm.ra;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import oz.dm.Sleeper;
import oz.dm.VersionInfo;
import oz.dm.hc.HCAbstractDataModule;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCRTDataSet;
import oz.dm.hc.HCRTSetList;
import oz.dm.hc.HCSetList;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public final class RealtimeApplicationRA extends ReadAgent
{
	/**
	 * Assigned by readHeader; a data, complete or finish tag before any header dereferences null,
	 * which run turns into a thread fault.
	 */
	private HCSetList setList = null;
	private String setName = null;
	/**
	 * Stays -1 until SetID is called.
	 */
	private int dataSetIndex = -1;
	/**
	 * Running total of payload bytes over all data messages; each message's offset is its value
	 * before adding, and completeSet stores it as the raw data size.
	 */
	private int bytesReceived = 0;
	private Date receivedAt = new Date();
	private boolean hasData = false;

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.ra.RealtimeApplicationRA");
	/**
	 * Reusable chunk buffer; larger payloads are copied through it in pieces.
	 */
	private byte buffer[] = new byte[4096];
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 构造对象
	 */
	public RealtimeApplicationRA()
	{
		this.sleeper = new Sleeper();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void Set(OZDataInputStream dis, IDataModule idm)
	{
		this.dis = dis;
		this.idm = idm;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void Set(OZDataInputStream dis, IDataModule idm, HCDataModule hcdm)
	throws IOException
	{
		this.dis = dis;
		this.idm = idm;
		this.hcdm = hcdm;
		// Uses the current setName and dataSetIndex, so SetID has to come first or -1 and null are
		// passed.
		this.hcdm.InitRTApplicationStream(this.setName,this.dataSetIndex);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void Set(Socket socket, IDataModule idm)
	throws IOException
	{
		this.dis = new OZDataInputStream(socket.getInputStream());
		if ( this.dis == null )
			throw new IOException("out of memory");
		this.idm = idm;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void Set(Socket socket, IDataModule idm, HCDataModule hcdm)
	throws IOException
	{
		this.dis = new OZDataInputStream(socket.getInputStream());
		if ( this.dis == null )
			throw new IOException("out of memory");
		this.idm = idm;
		this.hcdm = hcdm;
		this.hcdm.InitRTApplicationStream(this.setName,this.dataSetIndex);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 设置 set id
	 *
	 * @param setName      set name
	 * @param dataSetIndex data set index
	 * @throws IOException
	 */
	public void SetID(String setName, int dataSetIndex)
	throws IOException
	{
		this.setName = setName;
		this.dataSetIndex = dataSetIndex;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 关闭所有
	 */
	@Override
	protected void CloseAll()
	throws IOException
	{
		this.dis.close();
		((HCAbstractDataModule)this.hcdm).Finish();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 读地址信息
	 *
	 * @throws IOException
	 */
	private void readAddress()
	throws IOException
	{
		// The address is read only when hcdm's address matches versionArr[1]; otherwise tag 16
		// consumes nothing more from the stream.
		if ( this.hcdm.GetAddress().equalsVersion(VersionInfo.versionArr[1]) )
			((HCAbstractDataModule)this.hcdm).ReadAddress(this.dis);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 读头信息
	 *
	 * @throws IOException
	 */
	private void readHeader()
	throws IOException
	{
		// The set name read from the stream selects the set list; the setName field given to SetID
		// plays no part here.
		String setName = this.dis.readUTF2();

		this.setList = this.hcdm.getSetList(setName);
		((HCRTSetList)this.setList).ReadHeader(this.dis);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 读数据
	 *
	 * @throws IOException
	 */
	private void readData()
	throws IOException
	{
		int n = 0;

		//read set id
		this.dis.readInt();

		//datum
		HCRTDataSet hcrds = (HCRTDataSet)((HCRTSetList)this.setList).GetDataSetWithoutCheck(this.dataSetIndex);
		// The set is given the list's meta set on every data message, not only the first.
		hcrds.SetMetaSet(this.setList.GetMetaSet());
		hcrds.SetIsSet(true);

		// n is the payload length in bytes. For example, payloads of 300 and then 500 record
		// (300,0) and (500,300), leaving bytesReceived at 800.
		n = this.dis.readInt();

		if ( n > 0 )
		{
			hcrds.SetRecordInfo(n,this.bytesReceived);
			this.bytesReceived += n;

			if ( n > 0 )
			{
				int remaining = n;
				// Copies the payload in chunks of up to 4096 bytes, reading each through Read and
				// appending it to the data set; n = 10000 gives chunks of 4096, 4096 and 1808.
				while ( remaining > 0 )
				{
					int len = Math.min(remaining,this.buffer.length);
					this.Read(this.buffer,len);
					hcrds.WriteToOutputStream(this.buffer,0,len);
					remaining -= len;
				}
			}
		}

		// Set after any data tag, even one whose length is zero or negative.
		if ( !this.hasData )
			this.hasData = true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 完成集合
	 *
	 * @throws IOException
	 */
	private void completeSet()
	throws IOException
	{
		//read set id
		this.dis.readInt();

		HCRTDataSet hcrds = (HCRTDataSet)((HCRTSetList)this.setList).GetDataSetWithoutCheck(this.dataSetIndex);
		// Marks the set complete with a raw size equal to the total of every payload received so
		// far.
		hcrds.SetComplete(true);
		hcrds.SetRawDataSize(this.bytesReceived);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 设置集合状态
	 *
	 * @throws IOException
	 */
	private void finishSet()
	throws IOException
	{
		//read set name
		this.dis.readUTF2();
		// The name read above is discarded, and the state change goes to the list chosen by the
		// last header.
		this.setList.SetState(2);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 结束流
	 */
	private void endStream()
	{
		// Do nothing here
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * 读异常信息
	 *
	 * @throws IOException
	 */
	private void readException()
	throws IOException
	{
		int code = 0;

		//byte object code
		this.dis.readInt();
		//signature
		this.dis.readUTF2();
		//code
		code = this.dis.readInt();
		// Fields are read in order: object code and signature (both discarded), then code and
		// message. Keeping errMsg tells run's catch block that a server exception has already been
		// recorded.
		this.errMsg = this.dis.readUTF2();

		OZCPExceptionMessage cpem = new OZCPExceptionMessage(code,this.errMsg);
		this.hcdm.SetCPException(cpem);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void run()
	{
		try
		{
			boolean b = false;
			int a = 0;

			while ( true )
			{
				// Masking and casting back to byte leaves tags 16 to 26 unchanged, so the cases
				// match the byte value read.
				a = this.dis.readByte()&0xff;
				switch( (byte)a )
				{
				case 16:
					this.readAddress();
					break;
				case 17:
					this.readHeader();
					break;
				case 18:
					this.readData();
					break;
				case 19:
					this.completeSet();
					break;
				case 20:
					this.finishSet();
					break;
				case 21:
					this.endStream();
					b = true;
					break;
				case 26:
					this.readException();
					// The server exception is already stored in hcdm; throwing only leaves the
					// loop through the catch block.
					throw new IOException("binding error");
				default:
					// An unknown tag closes the stream and finishes hcdm before throwing, and the
					// catch block still faults the thread.
					this.CloseAll();
					throw new IOException("protocol error");
				}
				if ( b )
					break;
			}
			// Reached only after tag 21.
			this.CloseAll();
		}
		catch(Exception e)
		{
			// A non-null errMsg means readException already set the CP exception; otherwise one is
			// built from the caught exception's message.
			if ( this.errMsg != null )
			{
				logger.error("[ERROR]: "+this.errMsg);
			}
			else
			{
				logger.error("[ERROR]: "+e.getMessage());
				OZCPExceptionMessage cpem = new OZCPExceptionMessage(e.getMessage());
				this.hcdm.SetCPException(cpem);
			}
			this.hcdm.SetThreadFault();
		}
	}
}
