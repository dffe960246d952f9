/*
 * Carries a request for task information or scheduler configuration and answers it on the server.
 * read() and write() always move the base header, the int type, a ServerInfo and the task id in
 * that order, whatever the type. fetchMessage() then asks the ClientManager singleton for the data
 * and writes an OZSCHDResponseProperty with the same version and type, turning I/O failures into
 * SchedulerException 20701000.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.main.OZScheduler;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestProperty extends OZSCHDRequestAbstract implements IMessageConst
{
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestProperty");
	private ServerInfo serverInfo;

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * Starts as the empty string so write() has a value to send when no task is set; only
	 * GET_TASKINFO uses it in fetchMessage().
	 */
	private String taskId = "";

	private int type;


    public OZSCHDRequestProperty() 
	{
        super();
        this.setClassName("oz.scheduler.cp.message.OZSCHDRequestProperty");
    }	
    public String getTaskId() 
	{
        return taskId;
    }

    public void setTaskId(String taskId) 
	{
        this.taskId = taskId;
    }

    public int getType()
	{
        return type;
    }

    public void setType(int type)
	{
        this.type = type;
    }   
	
    public void read( OZDataInputStream is )
            throws IOException
    {
        try
        {
            super.read( is );
            this.type = is.readInt();
            this.serverInfo = new ServerInfo();
            this.serverInfo.read( is );
            // Read for every type, so write() must always send it, even for GET_SCHEDULER_CONFIG.
            this.taskId = is.readString();
        }
        catch( IOException ioe )
        {
            logger.error("Error occured during reading Message via network", ioe);
            throw ioe;
        }
    }

    public void write( OZDataOutputStream os ) throws IOException
    {
        super.write( os );
        os.writeInt( type );
        this.serverInfo.write( os );
        os.writeString( taskId );
        os.flush();
    }
	
	public void fetchMessage(OZDataOutputStream os)
        throws SchedulerException
    {
        try
        {
            // When isSVGSERVICE() is true, a request of type 16 is refused with code 270006001
            // before any response is built, so nothing is written to the stream.
            if ( OZScheduler.isSVGSERVICE() && this.type == 16)
                throw new SchedulerException(
                        270006001,
                        "Scheduler server license does not exist.");

            logger.debug("Reading Message is successfully completed");

            OZSCHDResponseProperty response = new OZSCHDResponseProperty();
            response.setVersion(this.getVersion());
            response.setType(this.getType());
            ClientManager manager = ClientManager.getInstance();
            logger.debug("Function Type [" + OZSCHDRequestAbstract.getTypeName(this.getType()) + "]");
            // Any other type writes a response holding only version and type.
            switch (this.type)
            {
                case GET_TASKINFO:
                    response.setProperties(
                            manager.getTaskInfo(this.serverInfo, this.taskId));
                    break;
                case GET_SCHEDULER_CONFIG:
                    response.setProperty(
                            manager.getSchedulerConfig(this.serverInfo));
                    break;
            }
            response.write(os);
            os.flush();
        }
        catch (SchedulerException e)
        {
            logger.error("Exception occured during fetching", e);
            throw e;
        }
        catch (IOException ioe)
        {
            logger.error("Exception occured during fetching", ioe);
            // The original I/O message is kept as the exception text.
            throw new SchedulerException(
                    20701000,
                    ioe.getMessage());
        }

    }


}
