/*
 * Holds the fields of a monitor-log request and moves them to and from the network stream. write()
 * sends the class name, then the environment, then the type as an int, then a payload that depends
 * on the type. read() reverses this, but it starts at the environment, so the class name that
 * write() puts first must be consumed before read() is called. The two switches must stay in step:
 * each type's fields have to be written and read in the same order and with the same widths. Types
 * with no case carry no payload after the type.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Properties;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.log.LogRecord;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * MonitorLog에 대한 정보를 보내는 서비스를 위해 클라이언트에서 사용자의 요청을 받아 서버로 보내는 client 클래스
 * 1. message의 내용을 그에 해당하는 서버의 (서비스) 클래스에 설정하는 역할
 * 2. 다른 프레임워크와 통신하여 메시지를 전달하기 위해 필요한 정보를 처리해줌
 * FrameworkRequestMonitorLog에서 실제 중계하는 서버 클래스의 서비스와 상호대화를 조합하는 역할을 함 
 */
public class FrameworkRequestMonitorLogCM extends OZCPRequestAbstract implements
		OZFrameworkConst
{
	
	public FrameworkRequestMonitorLogCM() 
	{
		super();
		// The class name written first by write() is the subclass's name, not this class's.
		this.setClassName("oz.framework.cp.message.FrameworkRequestMonitorLog");
	}
	
	/**
	 * Assigned once in the static block at the end of the class.
	 */
	protected static final OZLog cat;

	protected Properties prop = null;
	public void setProperty(Properties p){prop = p;}
	public Properties getProperty(){return prop;}

	/**
	 * Starts as an empty string and is only sent or read for SET_PRIORITY.
	 */
	protected String priority = "";
	public void setPriority(String priority){this.priority = priority;}
	public String getPriority(){return priority;}

	/**
	 * Starts as an empty string, so CONFIGURE_STRING sends "" when no string has been set.
	 */
	protected String strProp = "";
	
	protected byte file[];
	protected int type;

	/**
	 * Only _lastSentTime and _offset (GET_RECENT_LOG) and _fileName (GET_LOG_FILE) cross the
	 * stream in read() and write().
	 */
	protected long _lastSentTime;
	protected int _offset;
	protected byte[] _data;
	protected String _fileName;
	protected String[] _logList;
	
	protected LogRecord _logData;
	
	public void setPropertyString(String string){strProp	= string;}
	public String getPropertyString(){return strProp;}
	
	public byte[] getBytes() {
		return file;
	}

	public void setBytes(byte[] file) {
		this.file = file;
	}

	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public void setType(int i) {
		type = i;
	}

	@Override
	public void setRecentLogData(LogRecord logRecord) {
		_logData = logRecord;
	}

	public void setLastSentTime(long lastSentTime) {
		_lastSentTime = lastSentTime;
	}

	public void setOffset(int offset) {
		_offset = offset;
	}

	public void setFileName(String string){_fileName = string;}
	public void setData(byte[] bytes) {_data = bytes;}
	@Override
	public LogRecord getRecentLogData() {return _logData;}
	public long getLastSentTime() {return _lastSentTime;}
	public int getOffset() {return _offset;}
	public String getFileName(){return _fileName;}
	public byte[] getData(){return _data;}
	public void setLogList(String[] list) {_logList = list;}
	public String[] getLogList(){return _logList;}

	
	/**
	 * InputStream으로부터 정보를 읽어와 type에 해당하는 방식으로 객체를 생성시켜 주는 메소드
	 * 
	 * @param in OZDataInputStream
	 * @exception IOException  에러를 발생시킴
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException
	{
		// Reads must mirror write(): the environment, an int type, then the fields for that type
		// in the same order.
		try {
			env.read(in);
			setType(in.readInt());				
			switch(getType()) {
			case CONFIGURE_STRING:
				// Only a label goes into serviceParameter here, not the property string itself.
				strProp = in.readString();
				serviceParameter.append("MonitorLog property String;");
				break;
			case SET_PRIORITY:
				setPriority(in.readString());
				break;
			case GET_RECENT_LOG:
				// A long then an int. Labels and values are appended with no separator, so a time
				// of 1000 and an offset of 5 give "MonitorLog last sent time;1000MonitorLog last
				// read amount;5".
				setLastSentTime(in.readLong());
				setOffset(in.readInt());
				serviceParameter.append("MonitorLog last sent time;");
				serviceParameter.append(getLastSentTime());
				serviceParameter.append("MonitorLog last read amount;");
				serviceParameter.append(getOffset());
				break;
			case GET_LOG_FILE:
				setFileName(in.readString());
				serviceParameter.append("MonitorLog file name;");
				serviceParameter.append(getFileName());
				break;
			// Any other type, such as GET_LOG_LIST, has no payload after the type.
			default:
				break;
			}
		}catch(IOException ioexception) {
			cat.error("Error occured during reading Message via network", ioexception);
			throw ioexception;
		}
	}

	/**
	 * 객체즉, Message의 내용을 stream으로 전송하는 메소드
	 * 
	 * @param out OZDataOutputStream
	 * @exception IOException  에러를 발생시킴
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// Order matters: class name, environment, type, then the payload.
			out.writeString(getClassName());//Class name for server
			env.write(out);
			
			out.writeInt(getType());
			switch(getType()) {
			case CONFIGURE_STRING:
				out.writeString(strProp);	
				break;
			case SET_PRIORITY:
				out.writeString(getPriority());
				break;
			case GET_RECENT_LOG:
				out.writeLong(getLastSentTime());
				out.writeInt(getOffset());
				break;
			case GET_LOG_FILE:
				out.writeString(getFileName());
				break;
			default:
				break;
			}
			// Flushed only after the whole message is written, so a partial message stays buffered
			// if a write fails.
			out.flush();
		} catch(IOException ioexception) {
			cat.error("Error occured in writing Message on network", ioexception);
			throw ioexception;
		}
	}

	static {
		// The logger name is the log version prefix followed by ".FrameworkRequestMonitorLogCM".
		cat = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestMonitorLogCM");
	}
}
