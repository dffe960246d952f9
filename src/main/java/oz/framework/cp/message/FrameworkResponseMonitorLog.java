/*
 * Serializes monitor-log responses in the shared framework envelope: write sends the class name,
 * environment, type and a payload chosen by type, and read restores the payload into fields,
 * starting from the environment. Besides recent-log, log-file and log-list payloads, it carries a
 * configuration string and an appender file's bytes. Several types are bare acknowledgements with
 * no payload at all. GET_RECENT_LOG_EX occupies the connection: the writing side polls
 * MonitorLogManager once a second and the reading side prints what arrives.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import oz.framework.context.MonitorLogManager;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.LogRecord;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseMonitorLog
	extends OZCPResponseAbstract
	implements OZFrameworkConst
{
	protected static final OZLog cat = OZLogManager.getLogger(
		OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseMonitorLog");
	
	protected String 	strConfigure;
	/**
	 * Holds the GET_FILE_APPENDER_FILE bytes exposed through getBytes and setBytes.
	 */
	protected byte[]	file;	
	protected int 		type;
	protected long	_lastSentTime;
	protected int	_offset;
	protected byte[]	_data;
	protected String	_fileName;
	protected String[] _logList;
	protected LogRecord _logData;
	
	
	public FrameworkResponseMonitorLog() {
		this.setClassName("oz.framework.cp.message.FrameworkResponseMonitorLog");
	}
	
	public String getConfigure() {
		return strConfigure;
	}
	
	public void setConfigure(String strConfigure) {
		this.strConfigure = strConfigure;
	}

	public byte[] getBytes() {
		return file;
	}

	public void setBytes(byte[] bytes) {
		this.file = bytes;
	}
	
	public int getType() {
		return type;
	}

	
	public void setType(int type) {
		this.type = type;
	}	

	
	public void setRecentLogData(LogRecord data) {
		this._logData = data;
	}
	
	public void setLastSentTime(long time) {
		this._lastSentTime = time;
	}

	public void setOffset(int offset) {
		this._offset = offset;
	}

	public void setFileName(String name) {
		this._fileName = name;
	}
	
	public void setData(byte[] data) {
		this._data = data;
	}
	
	public LogRecord getRecentLogData() {
		return _logData;
	}

	public long getLastSentTime() {
		return _lastSentTime;
	}

	public int getOffset(){
		return _offset;
	}

	public String getFileName(){
		return _fileName;
	}

	public byte[] getData(){
		return _data;
	}
	
	public void setLogList(String[] list){
		this._logList=list;
	}

	public String[] getLogList(){
		return _logList;
	}
	
	
	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read(dis);
			
			setType(dis.readInt());
			
			switch(type){
				case GET_CONFIG:
					this.strConfigure = dis.readString();
				break;
	
				case GET_FILE_APPENDER_FILE:
					// Consumes the int length and byte sequence that write produces for this type
					// with writeInt and writeByte.
					file = readByteArray(dis);
				break;
	
				case GET_RECENT_LOG:
					LogRecord logData=new LogRecord();
						logData.setTimestamp(dis.readLong());
						logData.setCount(dis.readInt());
					
					logData.setData(readByteArray(dis));
					setRecentLogData(logData);
				break;

				case GET_LOG_FILE:
					setData(readByteArray(dis));
				break;
				
				case GET_LOG_LIST:
					setLogList(readStringArray(dis));
				break;
				
				// Echoes each string to standard output with a 200 ms pause between reads, until
				// any exception ends the loop. That exception is swallowed, so read returns
				// normally.
				case GET_RECENT_LOG_EX:
					try{
						for(;;){
							System.out.print(dis.readString());
							Thread.sleep(200);
						}
					}catch(Exception ex){
					}
				break;

				default:
			}
		}catch (IOException ie) {
			cat.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}
	
	
	public void write(OZDataOutputStream dos) throws IOException {
		try {
			dos.writeString(this.getClassName());			
			env.write(dos);
			
			dos.writeInt(getType());
			
			switch(type){
				case GET_CONFIG:
					dos.writeString(this.strConfigure);
				dos.flush();
				break;
	
				// These types carry no payload and only the header is flushed; read's default
				// branch likewise reads nothing after the type.
				case CONFIGURE_PROPERTY:
				case CONFIGURE_STRING:
				case SET_PRIORITY:
					dos.flush();
				break;
	
				case GET_FILE_APPENDER_FILE:
					// Sends the length first and then each byte, the layout readByteArray
					// consumes; a null file array throws here.
					dos.writeInt(file.length);
				
					for (int i = 0; i < file.length; i++) {
						dos.writeByte(file[i]);
					}
				dos.flush();				
				break;
	
				case LOGAGENT_TEST:
				case GET_REALTIME_LOG:
					dos.flush();				
				break;
		
				case GET_RECENT_LOG:
					// Timestamp and count come before the length-prefixed log bytes, which is the
					// order read uses to fill a fresh LogRecord.
					LogRecord data=getRecentLogData();
						dos.writeLong(data.getTimestamp());
						dos.writeInt(data.getCount());
						dos.writeInt(data.getData().length);
						dos.write(data.getData());
					dos.flush();				
				break;
	
				case GET_LOG_FILE:
					writeByteArray(dos, getData());
					dos.flush();				
					break;
	
				case GET_LOG_LIST:
					writeStringArray(dos, getLogList());
					dos.flush();				
				break;
				
				// Polls once a second with the timestamp and count of the last chunk sent. When
				// the fetched record reports the same pair, an empty string goes out; otherwise
				// its bytes go out as a platform-charset string and the pair is remembered. A
				// failed send returns quietly, and a failed fetch becomes an IOException.
				case GET_RECENT_LOG_EX:
					dos.flush();				
					// The -1 start makes the first poll send data, unless the manager itself
					// reports -1 for both values.
					long orgTimestamp  = -1;
					int  orgCount      = -1;
					byte orgData[]     = null;
					for(;;){
						try{
							Thread.sleep(1000);
							data = MonitorLogManager.getInstance().getLogData(orgTimestamp, orgCount,false);
						}catch(Throwable t){
							throw new IOException (t.getLocalizedMessage());
						}
						if (data.getTimestamp() == orgTimestamp && orgCount == data.getCount()) {
							try{
								dos.writeString("");
								dos.flush();
							}catch(Throwable th1){
								return;
							}
						} else {
							try {
								dos.writeString(new String(data.getData()));
								dos.flush();
							}catch(Throwable th){
								return;
							}

							orgTimestamp = data.getTimestamp();
							orgCount     = data.getCount();
						}
					}
				default:
			}				
		}catch (IOException ie) {
			cat.error("Error occured in writing Message on network", ie);	
			throw ie;
		}
		
	}

	
	
	
	/**
	 * Length-prefixed read: a negative length, or an end of stream before all bytes arrive, raises
	 * an exception, and a length of 0 gives an empty array.
	 */
	private byte[] readByteArray(OZDataInputStream dis) throws IOException{
			int i=dis.readInt();
			if (i < 0) throw new IOException("Negative length of byte array");
			ByteArrayOutputStream value=new ByteArrayOutputStream();
		
			for(int j=0;j<i;j++){
					int b=dis.read();
					if (b < 0) throw new EOFException();
					value.write(b);
			}

			return value.toByteArray();
	}

	
	/**
	 * Writes value.length and then each byte, the counterpart of readByteArray.
	 */
	private void writeByteArray(OZDataOutputStream dos, byte[] value) throws IOException{
			int i=value.length;
		
			dos.writeInt(i);
		
			for(int j=0;j<i;j++){
					dos.write(value[j]);
			}
	}

	/**
	 * Count-prefixed string read; a count of 2 followed by strings a and b returns {a, b}.
	 */
	private String[] readStringArray(OZDataInputStream dis) throws IOException{
			int i=dis.readInt();
			if (i < 0) throw new IOException("Negative count of string array");
			ArrayList value=new ArrayList();
		
			for(int j=0;j<i;j++){
					value.add(dis.readString());
			}

			return (String[]) value.toArray(new String[value.size()]);
	}

	
	private void writeStringArray(OZDataOutputStream dos, String [] value) throws IOException{
			int i=value.length;
		
			dos.writeInt(i);
		
			for(int j=0;j<i;j++){
					dos.writeString(value[j]);
			}
	}

}
