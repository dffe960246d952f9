/*
 * Serializes the stop/restart request. write sends the class name, the environment, the type int,
 * then a force boolean only for SERVER_STOP, and flushes. read takes the same fields after the
 * class name, in the same order, so any change to one side must be mirrored in the other. IO
 * errors on either side are logged and then rethrown.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestStopCM extends OZCPRequestAbstract implements OZFrameworkConst {
    
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestStop");
    
	/** Whether a stop is forced; sent with SERVER_STOP only. */
	protected boolean force;

	public FrameworkRequestStopCM() {
		super();
	
		// This is the name write puts first on the stream, and it names the subclass that holds
		// fetchMessage.
		setClassName("oz.framework.cp.message.FrameworkRequestStop");
    }

	public void setForce(boolean force) {
		this.force = force;
	}

	@Override
	public void read(OZDataInputStream i) throws IOException {
		try {
			env.read(i);
			setType(i.readInt());
			
			// No further fields are read for SERVER_RESTART or for unknown types; fetchMessage
			// later rejects the unknown ones.
			switch (type) {
				case SERVER_STOP:
					force = i.readBoolean();
					break;
				case SERVER_RESTART:
					break;
			}		
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;			
		}
	}

	@Override
	public void write(OZDataOutputStream o) throws IOException {
		try {
			o.writeString(getClassName());
			
			env.write(o);
			
			o.writeInt(getType());
			
			switch (type) {
			case SERVER_STOP:
					o.writeBoolean(force);
					break;
			case SERVER_RESTART:
					break;
			}

			o.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
