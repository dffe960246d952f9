/*
 * Transfers a set of Parameter entries whose wire layout depends on the type code. The layouts are
 * plain name/value pairs, extended entries with a type and description, or FX item entries under a
 * generated key. write derives each key from the parameter fields. read rebuilds Parameter objects
 * and fills any fields the chosen layout does not carry with empty strings and zero.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.dm.Parameter;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseParameter
	extends OZCPResponseAbstract 
	implements OZFrameworkConst
{
	protected static final OZLog cat = OZLogManager.getLogger(
		OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseParameter");

	private Parameter[] parameters;
	protected int type;

	public FrameworkResponseParameter() {
		this.setClassName("oz.framework.cp.message.FrameworkResponseParameter");
	}

	/**
	 * Rejects the array when any entry has a null name or value and names that entry's index in
	 * the message; a null array throws on the length lookup. Nothing is stored unless every entry
	 * passes.
	 */
	public void setParameters(Parameter[] parameters) {
		int size = parameters.length;
		Parameter p;
		for (int i = 0; i < size; i++) {
			p = parameters[i];
			if (p.name == null) {
				throw new IllegalArgumentException(i + "th. parameter name is null");
			}
			if (p.value == null) {
				throw new IllegalArgumentException(i + "th. parameter value is null");
			}
		}
		this.parameters = parameters;
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	public int getType() {
		return type;
	}

	
	public void setType(int type) {
		this.type = type;
	}	
	 
	
	/**
	 * Fills the parameters array directly, so setParameters' null checks are not applied to what
	 * arrives here.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read(dis);
			setType(dis.readInt());

			Parameter p;
			int count;
			switch (type) {
				case GET_DEFAULT_PARAMETER:
				case GET_DEFAULT_PARAMETER_EX:
				case GET_FX_FRAMEWORKURL:
				case GET_FX_FRAMEWORKURL_NONE:
					count = dis.readInt();
					if (count < 0)	throw new IOException("Negative count of OZ parameter");
					// write sends two key/value pairs per parameter for this type, so the count is
					// halved: 3 parameters go out as 6 and come back as 3.
					if (type == GET_FX_FRAMEWORKURL_NONE) count /= 2;
					this.parameters = new Parameter[count];
	
					for (int i = 0; i < count; i++) {
						p = new Parameter();
						switch (type) {
							case GET_DEFAULT_PARAMETER_EX:
								p.name = dis.readString();
								p.value = dis.readString();
								p.type = dis.readInt();
								p.desc = dis.readString();
								break;
							case GET_FX_FRAMEWORKURL:
								p.name="";
								p.value="";
								p.type = 0;
								p.desc="";
								// The first string of each pair is the key that write generated,
								// stored as received, including the prefix or suffix added there.
								p.fxItemName = dis.readString();
								p.frameworkURL = dis.readString();
								break;
							case GET_FX_FRAMEWORKURL_NONE:
								p.name="";
								p.value="";
								p.type = 0;
								p.desc="";
								p.fxItemName = dis.readString();
								p.frameworkURL = dis.readString();
								// Skips the characterset key and keeps only its value.
								dis.readString();
								p.paramcharSet = dis.readString();
								break;
							default:
								p.name = dis.readString();
								p.value = dis.readString();
								break;
							}
						this.parameters[i] = p;
					}
				default:
				}
			} catch (IOException ie) {
				cat.error("Error occured during reading Message via network", ie);
				throw ie;
			}
		}

	public void write(OZDataOutputStream dos) throws IOException {
		try {
			dos.writeString(this.getClassName());			
			env.write(dos);
			
			dos.writeInt(getType());
			
			Parameter p;
			switch(type){
				case GET_DEFAULT_PARAMETER:
					int count = parameters.length;
					dos.writeInt(count);
					for (int i = 0; i < count; i++) {
						p = parameters[i];
						dos.writeString(p.name);
						dos.writeString(p.value);
					}
					break;
	
				case GET_DEFAULT_PARAMETER_EX:
					count = parameters.length;
					dos.writeInt(count);
					for (int i = 0; i < count; i++) {
						p = parameters[i];
						dos.writeString(p.name);
						dos.writeString(p.value);
						dos.writeInt(p.type);
						dos.writeString(p.desc);						
					}
					break;
					
				case GET_FX_FRAMEWORKURL:
					count = parameters.length;
					dos.writeInt(count);
					for (int i = 0; i < count; i++) {
						p = parameters[i];
						String key = "odi." + p.fxItemName + ".frameworkurl";
						dos.writeString(key);
						dos.writeString(p.frameworkURL);
					}
					break;
					
				case GET_FX_FRAMEWORKURL_NONE:
					count = parameters.length;
					// Each parameter becomes two pairs, a frameworkurl entry and a characterset
					// entry, hence count*2.
					dos.writeInt(count*2);
					for (int i = 0; i < count; i++) {
						p = parameters[i];
						String key = p.fxItemName + ".frameworkurl";
						dos.writeString(key);
						dos.writeString(p.frameworkURL);
						key = p.fxItemName + ".characterset";
						dos.writeString(key);
						dos.writeString(p.paramcharSet);						
					}
					break;
				default:
					break;
				}
			// A single flush after the switch covers every type, including those with no payload.
			dos.flush();
		} catch (IOException ie) {
			cat.error("Error occured in writing Message on network", ie);	
			throw ie;
		}
	}
}
