/*
 * Answers a server-information request. Both sides exchange the type int, and for type 121 write
 * appends the license modules from LicenseHolder as a count followed by each module's record,
 * passing the count and the index to writeTo. read takes only the type.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.license.LicenseHolder;
import oz.scheduler.cp.IMessageConst;
import oz.system2.LicenseInfo;

public class OZSCHDResponseServerInfo extends OZSCHDResponseAbstract implements
		IMessageConst {
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public OZSCHDResponseServerInfo() {
		super();
		setClassName("oz.scheduler.cp.message.OZSCHDResponseServerInfo");
	}

	@Override
	public void read(OZDataInputStream stream, int _version) throws IOException {
		
		super.read(stream, _version);
		
		type = stream.readInt();
	}

	@Override
	public void write(OZDataOutputStream stream) throws IOException {
		
		super.write(stream);
		
		stream.writeInt(type);
		
		switch (type) {
		case 121: {
			LicenseInfo[] list = LicenseHolder.getLicenseModules();
			stream.writeInt(list.length);
			for(int i = 0; i < list.length; i++) {
				list[i].writeTo(stream, list.length, i);
			}
			break;
		}
		}
	}

	

}
