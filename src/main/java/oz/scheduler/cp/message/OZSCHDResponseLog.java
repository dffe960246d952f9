/*
 * A log response whose int type selects the payload after the base header. The payload can be the
 * log configuration, a whole main or monitor log file as bytes, the most recent main or monitor
 * log record, a list of log file names, or a thread dump. Fields with a leading underscore hold
 * main log state, and the m_ fields mirror them for the monitor log. write flushes after each
 * payload. For the two streaming types, write does not return after one payload: it polls
 * ClientManager every second and sends strings, while read prints each string it receives until an
 * exception stops it.
 */
package oz.scheduler.cp.message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.LogRecord;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;

public class OZSCHDResponseLog extends OZSCHDResponseAbstract implements IMessageConst {
    private int type;
    /**
     * Whole main log content, sent as a length followed by the bytes.
     */
    private byte[] logFile;
    private byte[] monLogFile;

    /**
     * Main log state; the m_ fields below keep the same kinds of values for the monitor log.
     */
    protected String[] _logList;
    protected String[] _MonlogList;
    protected long _lastSentTime;
    protected int _offset;
    protected byte[] _data;
    protected String _fileName;
    protected LogRecord _logData;
    
    protected long m_lastSentTime;
    protected int m_offset;
    protected byte[] m_data;
    protected String m_fileName;
    protected LogRecord m_logData;
    
    private String threadDump;
    /**
     * Log configuration carried by GET_LOG_CONFIG.
     */
    private SortProperties property;

    public OZSCHDResponseLog() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseLog");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    public void setRecentLogData(LogRecord logData) {
        _logData = logData;
    }

    public void setLastSentTime(long l) {
        _lastSentTime = l;
    }

    public void setOffset(int i) {
        _offset = i;
    }

    public void setFileName(String name) {
        _fileName = name;
    }

    public void setData(byte[] array) {
        _data = array;
    }

    public LogRecord getRecentLogData() {
        return _logData;
    }

    public long getLastSentTime() {
        return _lastSentTime;
    }

    public int getOffset() {
        return _offset;
    }

    public String getFileName() {
        return _fileName;
    }

    public byte[] getData() {
        return _data;
    }

    public void setMonRecentLogData(LogRecord logData) {
        m_logData = logData;
    }

    public void setMonLastSentTime(long l) {
        m_lastSentTime = l;
    }

    public void setMonOffset(int i) {
        m_offset = i;
    }

    public void setMonFileName(String name) {
        m_fileName = name;
    }

    public void setMonData(byte[] array) {
        m_data = array;
    }

    public LogRecord getMonRecentLogData() {
        return m_logData;
    }

    public long getMonLastSentTime() {
        return m_lastSentTime;
    }

    public int getMonOffset() {
        return m_offset;
    }

    public String getMonFileName() {
        return m_fileName;
    }

    public byte[] getMonData() {
        return m_data;
    }
    
    public String getThreadDump() {
        return threadDump;
    }

    public void setThreadDumpLog(String s) {
        threadDump = s;
    }

    public void setLogFile(byte[] value) {
        logFile = value;
    }

    public byte[] getLogFile() {
        return logFile;
    }

    public void setMonLogFile(byte[] value) {
        monLogFile = value;
    }

    public byte[] getMonLogFile() {
        return monLogFile;
    }

    public void setLogList(String[] logList){
        _logList = logList;
    }

    public void setMonLogList(String[] logList){
        _MonlogList = logList;
    }

    public String[] getLogList(){
        return _logList;
    }

    public String[] getMonLogList(){
        return _MonlogList;
    }

    public SortProperties getProperty() {
        return property;
    }

    public void setProperty(SortProperties property) {
        this.property = property;
    }
    

    /**
     * Types 36 and 39 are written with flushes only and have no read branch.
     */
    public void read(OZDataInputStream in, int version) throws IOException {
       // The base header is read before the type, matching the order in which write sends them.
       super.read(in, version);
        type = in.readInt();
        String errmsg = null;
        switch (type) {
            case GET_LOG_CONFIG:
            {
                // Uses the same count and pair encoding that writeProperties produces.
                property = readProperties(in);
                break;
            }
            case GET_LOG_FILE:
            {
                logFile = readBytes(in);
                break;
            }
            // 최근로그
            case GET_RECENT_LOG:
            {
                // The record is taken as a long timestamp, an int count, and length-prefixed data,
                // in the order write sends them.
                LogRecord logData = new LogRecord();
                logData.setTimestamp(in.readLong());
                logData.setCount(in.readInt());
                logData.setData(readBytes(in));
                setRecentLogData(logData);
                break;
            }
            case GET_MONLOG_FILE:
            {
                monLogFile = readBytes(in);
            	break;
            }
            case GET_MON_RECENT_LOG:
            {
                LogRecord logData = new LogRecord();
                logData.setTimestamp(in.readLong());
                logData.setCount(in.readInt());
                logData.setData(readBytes(in));
                setMonRecentLogData(logData);
                break;
            }
            
            case GET_LOG_LIST:
            {
                int fileCount = in.readInt();
                // A count of zero gives an empty array, and a negative count makes the array
                // allocation throw NegativeArraySizeException.
                _logList = new String[fileCount];
                for (int i=0;i<fileCount;i++) {
                    _logList[i] = in.readString();
                }
                break;
            }
            case GET_MONLOG_LIST:
            {
                int fileCount = in.readInt();
                _MonlogList = new String[fileCount];
                for (int i=0;i<fileCount;i++) {
                    _MonlogList[i] = in.readString();
                }
                break;
            }
            case GET_THREAD_DUMP:
            {
                threadDump = in.readString();
                break;
            }
            
            case GET_S_RECENT_LOG_EX:
            case GET_S_MON_RECENT_LOG_EX:
                // Reads strings without end and prints each one to standard output, pausing 200 ms
                // after each. Any exception, including the end of the stream or an interrupt, ends
                // the loop silently, and read returns without setting any payload field.
                try {
                    while (true) {
                        System.out.print(in.readString());
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(type);
        String errmsg = null;
        switch (type) {
            case GET_LOG_CONFIG: 
            {
                // Each payload is flushed at once so the reader can act on it without waiting for
                // more data.
                writeProperties(out, property);
                out.flush();
                break;
           }
            
            // These types send only the header and the type.
            case SET_LOG_CONFIG:
            case GET_REALTIME_LOG:
            {
                out.flush();
                break;
            }
            case GET_LOG_FILE:
            {
                // logFile must be set for this type. The length goes before the bytes, matching
                // readBytes.
                out.writeInt(logFile.length);
                out.write(logFile, 0, logFile.length);
                out.flush();
                break;
            }
            case GET_RECENT_LOG:
            {
                LogRecord logData = getRecentLogData();
                out.writeLong(logData.getTimestamp());
                out.writeInt(logData.getCount());
                // The data length is sent before the data so that the reader's readBytes knows how
                // much to take.
                out.writeInt(logData.getData().length);
                out.write(logData.getData());
                out.flush();
                break;
            }
            
            case GET_LOG_LIST:
            {
                String[] logList = getLogList();
                // The list must be set for this type; the count goes before the names.
                int fileCount = logList.length;
                
                out.writeInt(fileCount);
                for (int i=0;i<fileCount;i++) {
                    out.writeString(logList[i]);
                }
                
                out.flush();                
                break;
            }            
            case GET_MONLOG_FILE:
            {
                out.writeInt(monLogFile.length);
                out.write(monLogFile, 0, monLogFile.length);
                out.flush();
            	break;
            }
            case GET_MON_RECENT_LOG:
            {
                LogRecord logData = getMonRecentLogData();
                out.writeLong(logData.getTimestamp());
                out.writeInt(logData.getCount());
                out.writeInt(logData.getData().length);
                out.write(logData.getData());                
                out.flush();
                break;
            }
            
            case GET_MONLOG_LIST:
            {
                String[] monlogList = getMonLogList();
                int fileCount = monlogList.length;
                
                out.writeInt(fileCount);
                for (int i=0;i<fileCount;i++) {
                    out.writeString(monlogList[i]);
                }
                
                out.flush();                
                break;
            }    
            
            case GET_S_RECENT_LOG_EX:
            {
            	final OZDataOutputStream out0 = out;
                // The header and type are flushed first, so the client learns the type before the
                // first one-second wait.
                out0.flush();
                // Both start at -1, so the first record fetched counts as new and is sent, unless
                // it carries exactly those values.
                long timestamp= -1;
                int count= -1;
                LogRecord logData = null;
                while (true) {
                    try {
                        Thread.sleep(1000);
                        // A failed fetch, or an interrupted sleep, ends the stream by throwing
                        // IOException with that message.
                        logData = ClientManager.getInstance().getRecentLogs(timestamp, count, false);
                    } catch (Throwable e) {
                        throw new IOException(e.getLocalizedMessage());
                    }
                    // When the timestamp and count are unchanged, an empty string is sent so each
                    // poll still writes something. A failed write ends the loop and write returns.
                    if (logData.getTimestamp() == timestamp && count == logData.getCount()) {
                        try {
                            out0.writeString("");
                            out0.flush();
                        } catch (Throwable e) {
                            break;
                        }
                    } else {
                        try {
                            // The data is turned into text with the platform default charset. The
                            // timestamp and count sent are remembered: for example, after sending
                            // (1000, 5), a later poll returning (1000, 5) sends an empty string,
                            // while (1000, 6) sends its data.
                            out0.writeString(new String(logData.getData()));
                            out0.flush();
                        } catch (Throwable e) {
                            break;
                        }
                        timestamp = logData.getTimestamp();
                        count = logData.getCount();
                    }
                }
                break;               
            }
            // Same polling loop as the main log stream, but reading from the monitor log.
            case GET_S_MON_RECENT_LOG_EX:
            {
            	final OZDataOutputStream out0 = out;
                out0.flush();
                long timestamp = -1;
                int count = -1;
                LogRecord logData = null;
                while (true) {
                    try {
                        Thread.sleep(1000);
                        logData = ClientManager.getInstance().getMonRecentLogs(timestamp, count, false);
                    } catch (Throwable e) {
                        throw new IOException(e.getLocalizedMessage());
                    }
                    if (logData.getTimestamp() == timestamp && count == logData.getCount()) {
                        try {
                            out0.writeString("");
                            out0.flush();
                        } catch (Throwable e) {
                            break;
                        }
                    } else {
                        try {
                            out0.writeString(new String(logData.getData()));
                            out0.flush();
                        } catch (Throwable e) {
                            break;
                        }
                        timestamp = logData.getTimestamp();
                        count = logData.getCount();
                    }
                }                
                break;
            }
            
            case GET_THREAD_DUMP:
            {
                out.writeString(threadDump);
                out.flush();
                break;
            }          
              
            default:
            {
                // Types with no payload case send only the header and type, flushed.
                out.flush();
            }
        }
    }
    
    /**
     * Unlike the other readers, this one reads its own int length prefix first. It then takes
     * exactly that many bytes in chunks of up to 8192, for example 9000 bytes as 8192 and then
     * 808. A negative length raises IOException, and an early end of stream raises EOFException.
     */
    private byte[] readBytes(OZDataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
