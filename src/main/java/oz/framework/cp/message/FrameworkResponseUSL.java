/*
 * Carries USL settings: for GET_USL the client and server names, and for USE_USL a single on/off
 * flag. The server name may be preceded by a marker string meaning the peer uses USL 3.0; read
 * detects that marker and sets uslVersion to 30, otherwise to 25, and write sends the marker
 * unless uslVersion is exactly 25.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseUSL extends OZCPResponseAbstract implements OZFrameworkConst {

	/** Logging관련 **/
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseUSL");
	
	protected int	type;
	protected String	clientName;
	
	public FrameworkResponseUSL() {
		setClassName("oz.framework.cp.message.FrameworkResponseUSL");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Defaults to 25, so a fresh message writes no marker.
	 */
	int uslVersion = 25;
	public void setUSLVersion(int version){
		uslVersion = version;
	}
	
	public int getUSLSverion(){
		return uslVersion;
	}
	
	public String getClientUSLName() {
		return clientName;
	}
	
	public void setClientUSLName(String name) {
		this.clientName = name;
	}
	
	protected String serverName;
	
	public String getServerUSLName() {
		return serverName;
	}
	
	public void setServerUSLName(String name) {
		this.serverName = name;
	}

	protected boolean uslCheck;
	public boolean useUSL() {
		return uslCheck;
	}
	
	public void setUseUSL(boolean useUSL) {
		this.uslCheck = useUSL;
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {				
			env.read(in);			
			this.setType( in.readInt() );
			switch( type ) {
				case GET_USL :
					clientName = in.readString();
					serverName = in.readString();
					// Example: client, marker, server reads three strings and ends with version
					// 30; client, server reads two and ends with 25.
					if(serverName.equals("~OZ#USL30")){
						serverName = in.readString();
						uslVersion = 30;
					}else{
						uslVersion = 25;
					}
					break;
				case USE_USL :
					// Only the flag travels for this type.
					uslCheck = in.readBoolean();
					break;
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
				case GET_USL :
					out.writeString(clientName);
					// Any value other than 25, not only 30, makes write send the marker.
					if(this.uslVersion == 25){
						out.writeString(serverName);
					}else{
						// USL 3.0 marker precedes the server name
						out.writeString("~OZ#USL30");
						out.writeString(serverName);
					}
					break;
				case USE_USL :
					out.writeBoolean(uslCheck);
					break;
			}		
			out.flush();
		} catch (IOException ex) {
			cat.error("Error occured in writing Message on network", ex);
			throw ex;
		}
	}	
}
