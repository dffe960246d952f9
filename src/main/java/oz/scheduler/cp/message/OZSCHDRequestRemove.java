/*
 * Carries a request to delete a directory or a set of files, in either a regular or a program
 * location, and performs it on the server. read() and write() move the base header and the int
 * type, then, for the four removal types only, a ServerInfo, the directory and either a force flag
 * or a counted file list. fetchMessage() refuses every request when isSVGSERVICE() is true;
 * otherwise it calls the matching ClientManager removal method and writes an OZSCHDResponseRemove
 * carrying only the version.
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

public class OZSCHDRequestRemove extends OZSCHDRequestAbstract implements IMessageConst
{
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestRemove");
	private ServerInfo serverInfo;

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

    /**
     * Starts as the empty string so write() sends no null directory unless a caller sets one.
     */
    private String directory = "";
	private int type;
    /**
     * Sent only for the two directory types; read() does not touch it for the file types.
     */
    private boolean forceRemove;
    /**
     * Sent only for the two file types; write() reads its length for those types, so it must not
     * be null then.
     */
    private String[] files;

    public OZSCHDRequestRemove() 
	{
        super();
        this.setClassName("oz.scheduler.cp.message.OZSCHDRequestRemove");
    }	
    public String getDirectory() 
	{
        return directory;
    }

    public void setDirectory(String directory) 
	{
        this.directory = directory;
    }

    public int getType()
	{
        return type;
    }

    public void setType(int type)
	{
        this.type = type;
    }

    public boolean getForceRemove()
    {
        return forceRemove;
    }
    public void setForceRemove(boolean forceRemove)
    {
        this.forceRemove = forceRemove;
    }

    public String[] getFiles()
    {
        return this.files;
    }
    public void setFiles(String[] files)
    {
        this.files = files;
    }

    public void read( OZDataInputStream is )
            throws IOException
    {
        try
        {

            super.read( is );
            this.type = is.readInt();
            // For a type outside the four cases nothing more is read and serverInfo stays unset.
            switch (this.type)
            {
                case REMOVE_DIRECTORY:
                case REMOVE_PROGRAM_DIRECTORY:
                    this.serverInfo = new ServerInfo();
                    this.serverInfo.read( is );
                    this.directory = is.readString();
                    this.forceRemove = is.readBoolean();
                    break;
                case REMOVE_FILE:
                case REMOVE_PROGRAM_FILE:
                    this.serverInfo = new ServerInfo();
                    this.serverInfo.read( is );
                    this.directory = is.readString();
                    // The count comes before the names, for example 2 followed by two strings; a
                    // negative count makes the array allocation throw NegativeArraySizeException,
                    // which the IOException handler below does not catch.
                    int leng = is.readInt();
                    this.files = new String[leng];
                    for(int i=0;i<leng;i++)
                        this.files[i] = is.readString();
                    break;
            }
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

        switch (this.type)
        {
            case REMOVE_DIRECTORY:
            case REMOVE_PROGRAM_DIRECTORY:
                this.serverInfo.write( os );
                os.writeString( directory );
                os.writeBoolean(this.forceRemove);
                break;
            case REMOVE_FILE:
            case REMOVE_PROGRAM_FILE:
                this.serverInfo.write( os );
                os.writeString( directory );
                os.writeInt(this.files.length);
                for(int i=0;i<this.files.length;i++)
                    os.writeString(this.files[i] == null ? "" : this.files[i]);
                break;
        }
        os.flush();
    }

    public void fetchMessage(OZDataOutputStream os)
		throws SchedulerException
	{
        try {
            // The check comes before the type switch, so every removal type is refused with
            // 270006001 and no response is written.
            if ( OZScheduler.isSVGSERVICE()){
                throw new SchedulerException(
                        270006001,
                        "Scheduler server license does not exist.");
            }
            logger.debug("Reading Message is successfully completed");
            OZSCHDResponseRemove response = new OZSCHDResponseRemove();
            response.setVersion(this.getVersion());
            ClientManager manager = ClientManager.getInstance();
            logger.debug("Function Type [" + OZSCHDRequestAbstract.getTypeName(this.getType()) + "]");
            // A type other than the four removal types removes nothing but still gets a response.
            switch (this.type) 
			{
			   case REMOVE_DIRECTORY:
                   manager.removeDirectory(this.serverInfo, this.directory, this.forceRemove);
                   break;
               case REMOVE_FILE:
                   manager.removeFiles(this.serverInfo, this.directory, this.files);
                   break;
               case REMOVE_PROGRAM_DIRECTORY:
                   manager.removeProgramDirectory(this.serverInfo, this.directory, this.forceRemove);
                   break;
               case REMOVE_PROGRAM_FILE:
                   manager.removeProgramFiles(this.serverInfo, this.directory, this.files);
                   break;
			}
			response.write(os);
			os.flush();
		} 
		catch (SchedulerException se)
        {
            logger.error("Exception occured during fetching", se);
            throw se;
        }
        catch (IOException ioe)
        {
            logger.error("Exception occured during fetching", ioe);
            // I/O failures in this block become code 20701000, keeping the original message.
            throw new SchedulerException(
				20701000,
				ioe.getMessage());
        }
	}


}
