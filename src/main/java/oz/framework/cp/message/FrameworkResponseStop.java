/*
 * Acknowledges a stop request with a bare header: write sends the class name, environment and type
 * code, read consumes environment and type, and both switches are empty, so no type carries a
 * body. A body for any type must be added to both switches in the same order.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseStop extends OZCPResponseAbstract implements OZFrameworkConst {

	/** Logging관련 **/
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseStop");
	
	protected int		type;
	
	public FrameworkResponseStop() {
		setClassName("oz.framework.cp.message.FrameworkResponseStop");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {				
			env.read(in);
			this.setType( in.readInt() );
			switch( type ) {
			}		
		} catch (IOException ex) {
			cat.error("Error occured during reading Message via network", ex);
			throw ex;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(getType());
			
			switch( type ) {
			}		
			// Flushed so the header reaches the peer.
			out.flush();
		} catch (IOException ex) {
			cat.error("Error occured in writing Message on network", ex);
			throw ex;
		}
	}	

}
