/*
 * Reports the outcome of a transaction request: for GET_TRANSACTION the body is a result flag, an
 * error code and an error message, in that order after the environment and type. The three fields
 * are set only through their setters or by read, and the class offers no getters for them.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseTransaction extends OZCPResponseAbstract implements OZFrameworkConst {
	
	/** Logging관련 **/
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseTransaction");
	
	protected int type;
	
	private boolean result;
	private int errorCode;
	private String errorMsg;
	
	public FrameworkResponseTransaction() {
		super();
		this.setClassName("oz.framework.cp.message.FrameworkResponseTransaction");
	}
	
	public int getType() {
		return type;
	}
	
	
	public void setType(int type) {
		this.type = type;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	} 
	
	@Override
	public void read(OZDataInputStream in) throws IOException, OZCPException {
		try {											
			env.read(in);
			this.setType( in.readInt() );	
			
			switch( type ) {
			case GET_TRANSACTION :
				// Read in the same order write sends them; nothing separates the fields on the
				// wire.
				result = in.readBoolean();
				errorCode = in.readInt();
				errorMsg = in.readString();
				break;
			}
		} catch (IOException ex) {
			cat.error("Error occured during reading Message via network", ex);
			throw ex;
		}
	}
	
	@Override
	public void write(OZDataOutputStream out) throws IOException, OZCPException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(getType());
			
			switch( type ) {
			case GET_TRANSACTION :
				out.writeBoolean(result);
				out.writeInt(errorCode);
				out.writeString(errorMsg);		
				
				// The flush sits inside this case, so for any other type the header is written but
				// not flushed here.
				out.flush();
				break;
			}		
		} catch (IOException ex) {
			cat.error("Error occured in writing Message on network", ex);
			throw ex;
		}
	}
	
}
