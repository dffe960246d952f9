/*
 * Carries a log-management request from client to scheduler server and answers it on the server
 * side. read() and write() use one field order: the base-class header, the int type, a ServerInfo,
 * then a payload whose shape depends on the type. Only the configuration, file-name and recent-log
 * types carry a payload. fetchMessage() runs after read() has filled the fields, passes the
 * request to the ClientManager singleton according to its type, and writes an OZSCHDResponseLog
 * carrying the same version and type. I/O failures become SchedulerException codes, with a
 * separate code when the log file is missing.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.LogRecord;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestLog extends OZSCHDRequestAbstract implements IMessageConst
{
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestLog");
	/**
	 * Filled by read() with a fresh instance; write() calls serverInfo.write unconditionally, so
	 * it must be set before the request is sent.
	 */
	private ServerInfo serverInfo;

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}


	/**
	 * Chooses both the payload read() and write() carry and the ClientManager call fetchMessage()
	 * makes; a value matching no case adds no payload and yields a response with only version and
	 * type.
	 */
	private int type;

    /**
     * Travels on the wire only for SET_LOG_CONFIG, where fetchMessage() passes it to the
     * ClientManager as the new log configuration.
     */
    private SortProperties property;

    /**
     * The underscore fields serve the plain log accessors and the m_ fields the Mon accessors; of
     * these, only the sent time and offset are written by write() or filled by read(), while the
     * byte buffers, LogRecord and name lists hold only what a local caller sets.
     */
    protected long _lastSentTime;

    protected int _offset;

    protected byte[] _data;

    protected LogRecord _logData;

    protected String[] _logList;

    protected long m_lastSentTime;

    protected int m_offset;

    protected byte[] m_data;

    protected LogRecord m_logData;

    protected String[] m_logList;

    /**
     * Sent for GET_LOG_FILE and GET_MONLOG_FILE respectively; fetchMessage() resolves both through
     * the same ClientManager.getLogFile call.
     */
    protected String _fileName;

    protected String _MonfileName;

    public OZSCHDRequestLog()
    {
        super();
        // The literal is this class's qualified name, so it does not follow a rename or move of
        // the class.
        this.setClassName("oz.scheduler.cp.message.OZSCHDRequestLog");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SortProperties getProperty()
    {
        return property;
    }

    public void setProperty(SortProperties property)
    {
        this.property = property;
    }
    public void setRecentLogData(LogRecord rLog)
    {
        _logData = rLog;
    }

    public void setLastSentTime(long lastSentTime)
    {
        _lastSentTime = lastSentTime;
    }
	
    public void setOffset(int offset)
    {
        _offset = offset;
    }

    public void setData(byte[] buffer)
    {
        _data = buffer;
    }

    public LogRecord getRecentLogData()
    {
        return _logData;
    }

    public long getLastSentTime()
    {
        return _lastSentTime;
    }

    public int getOffset()
    {
        return _offset;
    }

    public byte[] getData()
    {
        return _data;
    }

    public void setMonRecentLogData(LogRecord rLog)
    {
        m_logData = rLog;
    }

    public void setMonLastSentTime(long lastSentTime)
    {
        m_lastSentTime = lastSentTime;
    }

    public void setMonOffset(int offset)
    {
        m_offset = offset;
    }

    public void setMonData(byte[] buffer)
    {
        m_data = buffer;
    }

    public LogRecord getMonRecentLogData()
    {
        return m_logData;
    }

    public long getMonLastSentTime()
    {
        return m_lastSentTime;
    }

    public int getMonOffset()
    {
        return m_offset;
    }

    public byte[] getMonData()
    {
        return m_data;
    }

    public void setLogList(String[] list)
    {
        _logList = list;
    }

    public String[] getLogList()
    {
        return _logList;
    }

    public void setFileName(String filename)
    {
        _fileName = filename;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setMonFileName(String filename)
    {
        _MonfileName = filename;
    }

    public String getMonFileName()
    {
        return _MonfileName;
    }
	
    /**
     * Must consume fields in exactly the order write() produces them; a difference in order, or in
     * which types carry a payload, would misalign every later read from the stream.
     */
    public void read( OZDataInputStream is )
        throws IOException
    {
        try
        {
            super.read( is );
            this.type = is.readInt();
            this.serverInfo = new ServerInfo();
            this.serverInfo.read( is );
            // Types without a case here, such as GET_LOG_CONFIG or GET_LOG_LIST, carry nothing
            // after the ServerInfo.
            switch (type)
            {
                case SET_LOG_CONFIG:
                    this.property = readProperties(is);
                    break;
                case GET_LOG_FILE:
                    this.setFileName(is.readString());
                    break;
                case GET_MONLOG_FILE:
                    this.setMonFileName(is.readString());
                    break;
                case GET_RECENT_LOG:
                    this.setLastSentTime(is.readLong());
                    this.setOffset(is.readInt());
                    break;
                case GET_MON_RECENT_LOG:
                    this.setMonLastSentTime(is.readLong());
                    this.setMonOffset(is.readInt());
                    break;
            }
        }
        catch( IOException ioe )
        {
            logger.error("Error occured during reading Message via network", ioe);
            throw ioe;
        }
    }


  /**
   * For the recent-log types the long sent time precedes the int offset, matching the order read()
   * expects.
   */
  public void write( OZDataOutputStream os ) throws IOException
    {
        super.write( os );
        os.writeInt( type );
        this.serverInfo.write( os );
        switch (type)
        {
            case SET_LOG_CONFIG:
                writeProperties(os, this.property);
                break;
            // the file names that read() takes for these types
            case GET_LOG_FILE:
                os.writeString(this.getFileName());
                break;
            case GET_MONLOG_FILE:
                os.writeString(this.getMonFileName());
                break;
            case GET_RECENT_LOG:
                os.writeLong(this.getLastSentTime());
                os.writeInt(this.getOffset());
                break;
            case GET_MON_RECENT_LOG:
                os.writeLong(this.getMonLastSentTime());
                os.writeInt(this.getMonOffset());
                break;
        }
    }
	
	/**
	 * For example, a GET_RECENT_LOG request read with sent time t and offset 5 calls
	 * manager.getRecentLogs(t, 5, true) and stores the result as the response's recent log data;
	 * SET_LOG_CONFIG only stores the configuration and returns a response with just version and
	 * type.
	 */
	public void fetchMessage(OZDataOutputStream os)
        throws SchedulerException
	{
        try
        {
            logger.debug("Reading Message is successfully completed");
            OZSCHDResponseLog response = new OZSCHDResponseLog();
            response.setVersion(this.getVersion());
            response.setType(this.getType());
            logger.debug("Function Type [" + OZSCHDRequestAbstract.getTypeName(this.getType()) + "]");
            ClientManager manager = ClientManager.getInstance();

            switch (type)
            {
                case GET_LOG_CONFIG:
                    SortProperties properties = manager.getLogConfiguration();
                    response.setProperty(properties);
                    break;
                case SET_LOG_CONFIG:
                    properties = this.getProperty();
                    manager.setLogConfiguration(properties);
                    break;
                case GET_LOG_FILE:
                    response.setLogFile
                            (manager.getLogFile(this.getFileName()));
                    break;
                case GET_LOG_LIST:
                    response.setLogList(manager.getLogFileNames());
                    break;
                case GET_MONLOG_LIST:
                    response.setMonLogList(manager.getMonLogFileNames());
                    break;
                case GET_MONLOG_FILE:
                    response.setMonLogFile
                            (manager.getLogFile(this.getMonFileName()));
                    break;
                case GET_RECENT_LOG:
                    response.setRecentLogData(manager.getRecentLogs(
                            this.getLastSentTime(), this.getOffset(), true));
                    break;
                case GET_MON_RECENT_LOG:
                    response.setMonRecentLogData(manager.getMonRecentLogs(
                            this.getMonLastSentTime(), this.getMonOffset(), true));
                    break;
                case GET_THREAD_DUMP:
                    String threadDump = null;
                    // Any Throwable from the dump helper, errors included, becomes
                    // SchedulerException 20701000 whose message names the running Java version
                    // taken from the java.version system property.
                    try
                    {
                        threadDump = StringUtil2.threadDump();
                    }
                    catch (Throwable e)
                    {
                        String error =
                                "Thread Dump is available in more than JRE1.5." +
                                " your jre version is " + System.getProperty("java.version")+".";
                        throw new SchedulerException(
                            20701000, error);
                    }
                    response.setThreadDumpLog(threadDump);
                    break;
                case GET_REALTIME_LOG:
                    // Writes the response with only version and type set and returns, so the
                    // shared write after the switch does not send it a second time.
                    response.write(os);
                    return;
            }
            // Reached by every other type, including unmatched ones, which send a response without
            // data.
            response.write(os);
        }
        catch (SchedulerException e)
        {
            logger.error("Exception occured during fetching", e);
            throw e;
        }
        catch (IOException ioe)
        {
            logger.error("Exception occured during fetching", ioe);
            // A message containing "There is no log file." maps to code 20301004; any other I/O
            // failure, including one with a null message, maps to 20701000.
            if (ioe.getMessage() != null && ioe.getMessage().indexOf("There is no log file.") >= 0)
                throw new SchedulerException(
                        20301004,
                        ioe.getMessage());
            else
                throw new SchedulerException(
                        20701000,
                        ioe.getMessage());
        }
	}
}
