/*
 * Reads a realtime report stream with the same tag layout as the application reader, but here each
 * data message names its own set id, so many data sets can be filled. Data sets are created on
 * first use by getOrCreateSet, cached in dataSets by set id and added to the set list chosen by
 * the top byte of the id. All payload bytes go to hcdm's shared output stream, and each set
 * records its payload length and offset within the running total. At tag 21 that total becomes
 * hcdm's body size, and CloseAll closes the stream and sets the binding state to true.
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
import oz.dm.hc.HCDataSetFactory;
import oz.dm.hc.HCRTDataSet;
import oz.dm.hc.HCRTSetList;
import oz.dm.hc.HCSetList;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public final class RealtimeReportRA extends ReadAgent
{
	/**
	 * Total of payload bytes over every set, so each offset given to SetRecordInfo is a position
	 * in hcdm's shared output stream.
	 */
	private int bytesReceived = 0;
	/**
	 * Cache from set id to data set, filled only by getOrCreateSet, so each id maps to one set for
	 * the life of this reader.
	 */
	private RaHashtable dataSets = null;
	private Date receivedAt = new Date();
	private boolean hasData = false;

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.ra.RealtimeReportRA");
	private byte buffer[] = new byte[4096];

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 构造对象
	 */
	public RealtimeReportRA()
	{
		this.sleeper = new Sleeper();
		this.dataSets = new RaHashtable();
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
		// Only the overloads that receive an HCDataModule prepare hcdm's realtime report stream.
		this.hcdm.InitRTReportStream();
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
		this.hcdm.InitRTReportStream();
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
		this.hcdm.SetBindingState(true);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 获得或创建集合
	 *
	 * @param hcrds        existing data set, or null
	 * @param dataSetIndex set id
	 * @return the existing or newly created data set
	 */
	private HCRTDataSet getOrCreateSet(HCRTDataSet hcrds, int dataSetIndex)
	{
		if ( hcrds == null )
		{
			// The data set kind comes from hcdm's type plus 16, and the result is cast to
			// HCRTDataSet.
			hcrds = (HCRTDataSet)HCDataSetFactory.GetInstance(this.hcdm.GetType()+16);
			// The set is cached before it is attached, so later messages with the same id reuse
			// it.
			this.dataSets.Put(new Integer(dataSetIndex),hcrds);
			// The mask keeps only the top byte of the id; for example, ids 0x02000005 and
			// 0x02000007 both use alias 0x02000000 and so join the same set list.
			HCSetList hcsl = this.hcdm.GetSetListByAliasID(dataSetIndex&0xff000000);
			hcsl.add(hcrds);
			hcrds.SetMetaSet(hcsl.GetMetaSet());
			// New sets read through hcdm's input stream and carry the list's meta set.
			hcrds.SetInputStream(((HCAbstractDataModule)this.hcdm).GetInputStream());
			hcrds.SetIsSet(true);
		}
		return hcrds;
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
		String setName = this.dis.readUTF2();

		// The set name read from the stream selects the list whose header is read next.
		HCRTSetList hcrsl = (HCRTSetList)this.hcdm.getSetList(setName);
		hcrsl.ReadHeader(this.dis);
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
		int setId = this.dis.readInt();

		//datum
		HCRTDataSet hcrds = (HCRTDataSet)this.dataSets.Get(new Integer(setId));
		// The first data message for an id creates its set; later ones reuse the cached set.
		hcrds = this.getOrCreateSet(hcrds,setId);

		n = this.dis.readInt();

		if ( n > 0 )
		{
			// Offsets run across all sets: set A with 200 bytes records (200,0), then set B with
			// 100 bytes records (100,200).
			hcrds.SetRecordInfo(n,this.bytesReceived);
			this.bytesReceived += n;

			int remaining = n;
			while ( remaining > 0 )
			{
				int len = Math.min(remaining,this.buffer.length);
				this.Read(this.buffer,len);
				// Payload goes to hcdm's single output stream rather than to the data set, so the
				// record offsets are what tell sets apart.
				this.hcdm.WriteToOutputStream(this.buffer,0,len);
				remaining -= len;
			}
		}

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
		int setId = this.dis.readInt();

		HCRTDataSet hcrds = (HCRTDataSet)this.dataSets.Get(new Integer(setId));
		// An id that has had no data yet still gets a set here, which is then marked complete with
		// no records.
		hcrds = this.getOrCreateSet(hcrds,setId);
		hcrds.SetComplete(true);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * 设置集合状态
	 *
	 * @throws IOException
	 */
	private void setState()
	throws IOException
	{
		//read set name
		String setName = this.dis.readUTF2();
		HCSetList hcsl = this.hcdm.getSetList(setName);
		// The list is looked up by the name in the message, unlike the application reader, which
		// uses the list from the last header.
		hcsl.SetState(2);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 更新体大小
	 */
	private void updateBodySize()
	{
		// At the end of the stream, hcdm's body size becomes the total of all payloads, matching
		// the bytes written to its output stream.
		this.hcdm.SetBodySize(this.bytesReceived);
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
		// message; errMsg keeps the catch block from replacing the CP exception set here.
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
				// Masking and casting back to byte leaves tags 16 to 26 unchanged; each case
				// consumes exactly its own message body.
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
					this.setState();
					break;
				case 21:
					// Body size is recorded before the loop ends and CloseAll marks the binding
					// state.
					this.updateBodySize();
					b = true;
					break;
				case 26:
					this.readException();
					throw new IOException("binding error");
				default:
					// An unknown tag closes the stream and sets the binding state before throwing,
					// and the thread is still faulted.
					this.CloseAll();
					throw new IOException("protocol error");
				}
				if ( b )
					break;
			}
			this.CloseAll();
		}
		catch(Exception e)
		{
			// A non-null errMsg means readException already stored the server's exception;
			// otherwise a CP exception is built from the caught message before faulting.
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
