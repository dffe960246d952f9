/*
 * Reads a batch application response from the stream into the data module. run first reads the
 * records with ReadRecords(dis,2) and requires exactly one data set group. It then copies each
 * data set's raw bytes from the stream in chunks of at most 4096 bytes. A Set overload must be
 * called before run so that dis and idm are in place; the overloads without an HCDataModule leave
 * hcdm untouched, although run and CloseAll use it. Short streams, unexpected group counts and
 * exceptions are reported through hcdm.SetThreadFault rather than thrown.
 */
package oz.dm.ra;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import oz.dm.Sleeper;
import oz.dm.hc.HCAbstractDataModule;
import oz.dm.hc.HCDataModule;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public final class BatchApplicationRA extends ReadAgent
{
	/**
	 * Stays null until the first run, which fills it with the current time; a later run keeps that
	 * first value.
	 */
	private Date responseTime = null;

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.ra.BatchApplicationRA");
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 构造值读代理对象
	 */
    public BatchApplicationRA()
    {
    	// run calls sleeper.Init before every chunk read.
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
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void Set(Socket socket, IDataModule idm)
	throws IOException
	{
		// Wraps the socket's own input stream, so closing dis in CloseAll also closes the socket's
		// stream.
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
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 关闭所有
	 */
	@Override
	protected void CloseAll()
	throws IOException
	{
		// The stream is closed first, then the module, then every data set of group 0, and last
		// Finish on hcdm; the cast throws ClassCastException if hcdm is not an
		// HCAbstractDataModule.
		this.dis.close();
		this.idm.Close();
		IDataSetGrp idsg = this.idm.GetDataSetGrp(0);
		for ( int i = 0;i < idsg.GetDataSetSize();i++ )
		{
			IDataSet ids = idsg.GetDataSet(i);
			ids.Close();
		}
		((HCAbstractDataModule)this.hcdm).Finish();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void run()
	{
        int n = 0;
        int t = 0;
        byte buffer[] = new byte[4096];
        if ( buffer == null )
        {
        	this.hcdm.SetThreadFault();
        	return;
        }
        try
        {
        	//step 1:读取数据结构类型信息
        	this.idm.ReadRecords(this.dis,2);
        	
        	//step 2:读取并保存返回时间
        	if ( this.responseTime == null )
        		this.responseTime = new Date();
    		
        	//step 3:读取数据
			IDataSetGrp idsg;
			// Only a single group is accepted; zero or several groups fault the thread and return
			// without calling CloseAll.
			switch( this.idm.GetDataSetGrpSize() )
			{
			case 1://应该满足以下格式
				idsg = this.idm.GetDataSetGrp(0);
				break;
			default:
				this.hcdm.SetThreadFault();
				return;
			}
			for ( int j = 0;j < idsg.GetDataSetSize(); ++j )
			{
                IDataSet ids = idsg.GetDataSet(j);
                int size = ids.GetRawDataSize();
                // t counts the bytes copied into the current set, and the loop ends only when t
                // equals size exactly. Each request is capped at the remaining count, so t cannot
                // pass size; for example, size 10000 asks for 4096, 4096 and then 1808 if every
                // read is full.
                for ( t = 0; t != size; t += n )
                {
                	this.sleeper.Init();
                	if ( size-t > buffer.length )
                		n = this.dis.read(buffer,0,4096);
                	else
                     	n = this.dis.read(buffer,0,size-t);
                    // A negative count means the stream ended before the set was filled, so the
                    // thread is faulted and left without closing anything.
                    if ( n < 0 )
                    {
                    	this.hcdm.SetThreadFault();
                    	return;
                    }
                    ids.WriteDM(buffer,0,n);
                }
			}
			// Resources are released only after every data set has received all its bytes.
			this.CloseAll();
		}
        catch(Exception e)
        {
			// Any exception, including one from CloseAll, is logged with its message and marks the
			// thread as faulted.
			logger.error("[ERROR]: "+e.getMessage());
        	//设置异常状态
            this.hcdm.SetThreadFault();
		}
	}
}
