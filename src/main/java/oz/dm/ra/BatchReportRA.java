/*
 * Reads a batch report response: run reads the records with ReadRecords(dis,1) and then copies
 * exactly bodySize bytes from the stream into the module through Write, in chunks of at most 4096
 * bytes. Every Set overload copies bodySize from idm.GetBodySize(), so the module must already
 * know its body size when Set is called. On success CloseAll closes the stream and the module and
 * sets hcdm's binding state to true. An early end of stream or any exception faults the thread
 * instead.
 */
package oz.dm.ra;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import oz.dm.Sleeper;
import oz.dm.hc.HCDataModule;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public final class BatchReportRA extends ReadAgent
{
	/**
	 * Snapshot of the module's body size taken in Set; later changes inside idm are not seen by
	 * run.
	 */
	private int bodySize = 0;
	/**
	 * Given a value at construction, so the null check in run keeps this time.
	 */
	private Date receivedAt = new Date(); 
	/**
	 * Becomes true after the first chunk is written and stays false when bodySize is zero.
	 */
	private boolean hasData = false; 

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.ra.BatchReportRA");
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 构造对象
	 */
    public BatchReportRA()
    {
    	this.sleeper = new Sleeper(); 
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////
    
	@Override
	public void Set(OZDataInputStream dis, IDataModule idm)
	{
		this.dis = dis;
		this.idm = idm;
		this.bodySize = this.idm.GetBodySize();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void Set(OZDataInputStream dis, IDataModule idm, HCDataModule hcdm)
	{
		this.dis = dis;
		this.idm = idm;
		this.bodySize = this.idm.GetBodySize();
		this.hcdm = hcdm;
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
		this.bodySize = this.idm.GetBodySize();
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
		this.bodySize = this.idm.GetBodySize();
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
		this.idm.Close();
		// Binding state is set to true only here, and run reaches this only after the whole body
		// has been copied.
		this.hcdm.SetBindingState(true);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void run()
	{
		int t = 0;
        int n = 0;
        byte[] buffer = new byte[4096];
        if ( buffer == null )
        {
        	this.hcdm.SetThreadFault();
        	return;
        }
        try
        {
    		// Reads the records before the body, so the body bytes start right after them in the
    		// stream.
    		this.idm.ReadRecords(dis,1);
    		
        	//step 2:读取并保存返回时间
        	if ( this.receivedAt == null )
        		this.receivedAt = new Date();
        	
        	//step 3:读取数据
            while ( this.bodySize != t )
			{
            	this.sleeper.Init();
				if ( this.bodySize-t > buffer.length )
					n = this.dis.read(buffer,0,4096);
				else
					n = this.dis.read(buffer,0,this.bodySize-t);
				// A negative count means the stream ended early; the thread is faulted and
				// CloseAll is skipped.
				if ( n < 0 )
				{
					this.hcdm.SetThreadFault();
					return;
				}
				// Only the n bytes actually read are passed on, so a short read still writes the
				// right amount.
				this.idm.Write(buffer,n);
				t += n;
				if ( !this.hasData )
					this.hasData = true;
			}
			this.CloseAll();
		}
		catch(Exception e)
		{
			// The exception message is logged before faulting; hcdm gets no binding state change
			// on this path.
			logger.error("[ERROR]: "+e.getMessage());
			this.hcdm.SetThreadFault();
		}
	}
}
