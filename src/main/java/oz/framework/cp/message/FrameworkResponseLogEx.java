/*
 * Sends and receives a log-related response in the framework message format. A type code set with
 * setType picks the payload that write sends after the class name, the environment and the type.
 * read restores the same fields in the same order, starting from the environment. Recent-log
 * records, log file bytes, a list of log names and a thread dump each travel as one block.
 * GET_RECENT_LOG_EX instead turns the call into a long-running stream: write keeps feeding it and
 * read keeps printing it.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.LogRecord;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseLogEx extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
		OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseLogEx");
	
	/**
	 * Selects the payload branch in both read and write; a value that matches no case sends and
	 * reads nothing after the type int.
	 */
	protected int type;
	protected long	_lastSentTime;
	protected int	_offset;
	protected byte[]	_data;
	protected String	_fileName;
	protected String[] _logList;
	protected LogRecord _logData;
	protected String threadDumpLog;
	
	public FrameworkResponseLogEx() {
		this.setClassName("oz.framework.cp.message.FrameworkResponseLogEx");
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
	
	public String getThreadDump() {
		return this.threadDumpLog;
	}
	
	public void setThreadDump(String strThreadDump) {
		this.threadDumpLog = strThreadDump;
	}
	
	/**
	 * Reads env before the type because write emits them in that order; the class name that write
	 * sends first is not consumed here. Any IOException is logged and rethrown unchanged.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read(dis);
			
			setType(dis.readInt());
			
			switch(type){
				case GET_RECENT_LOG:
					LogRecord logData=new LogRecord();
						logData.setTimestamp(dis.readLong());
						logData.setCount(dis.readInt());
					
					// The log bytes are length-prefixed, matching the int length and raw bytes
					// that write sends for this type.
					logData.setData(readByteArray(dis));

					setRecentLogData(logData);
				break;

				case GET_LOG_FILE:
					setData(readByteArray(dis));
				break;
				
				case GET_THREAD_DUMP:
					setThreadDump(dis.readString());
				break;

				case GET_LOG_LIST:
					setLogList(readStringArray(dis));
				break;
				
				case GET_RECENT_LOG_EX:
					// Prints each incoming string to standard output until any exception ends the
					// loop, including end of stream or an interrupt during the pause. The
					// exception is swallowed and nothing is stored on the object.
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
				// Type 433 carries a single string, which read restores as the thread dump.
				case GET_THREAD_DUMP:
					dos.writeString(threadDumpLog);
					dos.flush();
				break;

				case GET_RECENT_LOG:
					LogRecord data=getRecentLogData();
						dos.writeLong(data.getTimestamp());
						dos.writeInt(data.getCount());
						// Writing the length before the bytes gives the layout that readByteArray
						// expects on the other side.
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
				
				// Every second this fetches the recent logs for the last timestamp and count sent.
				// It sends an empty string when both match and the log text otherwise. It returns
				// quietly once a send fails, while a failed fetch becomes an IOException that the
				// outer catch logs.
				case GET_RECENT_LOG_EX:
					dos.flush();				
					// Starting at -1 makes the first poll send data, unless the returned timestamp
					// and count are both -1 as well.
					long orgTimestamp  = -1;
					int  orgCount      = -1;
					byte orgData[]     = null;
					for(;;){
						try{
							Thread.sleep(1000);
							data = OZLogManager.getInstance().getRecentLogs(orgTimestamp, orgCount,false);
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
			cat.error("Error occured in writing Message on network."+ie.getMessage(), ie);	
			throw ie;
		}
		
	}

	
	
	/**
	 * Reads an int length, then that many single bytes; a negative length or an early end of
	 * stream raises an exception. A length of 0 yields an empty array, and a length of 3 followed
	 * by bytes 10, 20, 30 returns those three bytes.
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

	
	private void writeByteArray(OZDataOutputStream dos, byte[] value) throws IOException{
			int i=value.length;
		
			dos.writeInt(i);
		
			for(int j=0;j<i;j++){
					dos.write(value[j]);
			}
	}

	/**
	 * Reads an int count followed by that many strings; zero gives an empty array and a negative
	 * count is rejected.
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
