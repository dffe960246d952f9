/*
 * Holds the wire form of an extended log request. It carries the class name, environment and type,
 * then a long time and an int offset for GET_RECENT_LOG, or a file name for GET_LOG_FILE; other
 * types carry nothing more. read mirrors write from the environment onward and records the decoded
 * values in serviceParameter. The remaining fields hold bytes, log lists, data and records that
 * are used only through their accessors.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.LogRecord;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestLogExCM extends OZCPRequestAbstract implements OZFrameworkConst {

  protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestLogEx");
  protected byte[] file;
  
  public FrameworkRequestLogExCM() {
    setClassName("oz.framework.cp.message.FrameworkRequestLogEx");
  }

  
  public byte[] getBytes() {
    return file;
  }

  public void setBytes(byte[] file) {
    this.file = file;
  }

  /**
   * This field hides the inherited type; the getter, setter, read and write in this class all use
   * it.
   */
  protected int type;
  public int getType() {
    return type;
  }
	
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Of these fields, only _lastSentTime, _offset and _fileName travel through read and write. The
   * others are set and read only through accessors.
   */
  protected long _lastSentTime;
  protected int _offset;
  protected byte[] _data;
  protected String _fileName;
  protected String _logList[];
  
  protected LogRecord _logData;
	
  public void setRecentLogData( LogRecord param) {
  	_logData = param;
  }
	
  public void setLastSentTime( long lastSentTime) {
  	_lastSentTime = lastSentTime;
  }
	
  public void setOffset( int offset) {
  	_offset = offset;
  }
	
  public void setFileName(String str) {
  	_fileName = str;
  }
  
  public void setData( byte[] data) {
  	_data = data;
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

  public void setLogList(String[] logFilename) {
  	_logList = logFilename;
  }
  
  public String[] getLogList() {
  	return _logList;
  }

  public void read(OZDataInputStream is) throws IOException {
    try {
		  env.read(is);
	      setType(is.readInt());
		  
	      switch (type) {
			  case GET_RECENT_LOG:
				  // The long is read before the int, matching write. For a time of 1000 and an
				  // offset of 20, this appends "Log last sent time;1000Log last read amount;20" to
				  // serviceParameter.
				  setLastSentTime(is.readLong());
                  setOffset(is.readInt());
                  serviceParameter.append("Log last sent time;"); serviceParameter.append(getLastSentTime());
                  serviceParameter.append("Log last read amount;"); serviceParameter.append(getOffset());
			 	break;
			  case GET_LOG_FILE:
                  setFileName(is.readString());
                  serviceParameter.append("Log file name;"); serviceParameter.append(getFileName());
				break;
			  default:
	      }
	    } catch (IOException e) {
	      cat.error("Error occured during reading Message via network", e);
	      throw e;
	}
  }
  
  public void write(OZDataOutputStream os) throws IOException {
    try {
		  os.writeString(this.getClassName());
		  env.write(os);
		  os.writeInt(getType());

	      switch (type) {
			  case GET_RECENT_LOG:
			    os.writeLong(getLastSentTime());
			    os.writeInt(getOffset());
				break;
			  case GET_LOG_FILE:
			    os.writeString(getFileName());
				break;
			  default:
	      }

	      os.flush();
    } catch (IOException e) {
      cat.error("Error occured in writing Message on network", e);
      throw e;
    }
  }
}
