/*
 * Defines a request that carries no payload beyond the environment and type. read consumes those
 * two, and write emits the class name, the environment and the type, then flushes. The switch
 * cases are all empty, so every type, listed or not, uses the same format.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestServerInfoCM extends OZCPRequestAbstract implements OZFrameworkConst {
    
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestServerInfoCM");
   
    public FrameworkRequestServerInfoCM() {
		super();
	
		// write sends this name first; it names the subclass that answers the request.
		setClassName("oz.framework.cp.message.FrameworkRequestServerInfo");
    }

	@Override
	public void read(OZDataInputStream i) throws IOException {
		try {
			env.read(i);
			setType(i.readInt());
			
			switch (type) {
				case 411 :
					break;
				case 414:
					break;
				case 419:
					break;
				case 431:
					break;
				case 424:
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
				case 411 :
					break;
				case 414:
					break;
				case 419:
					break;
				case 431:
					break;
				case 424:
					break;
			}

			o.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
