/*
 * Answers user requests. After the base fields both sides exchange the type int; only LOGIN_SERVER
 * adds a boolean login flag, and other types carry nothing more.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;

public class OZSCHDResponseUser extends OZSCHDResponseAbstract implements IMessageConst {
	public OZSCHDResponseUser() {
		super();
		
		setClassName("oz.scheduler.cp.message.OZSCHDResponseUser");
	}
	
	private int type;
	
	public int getType() {
		return type;
	}
	
	public void setType(int _type) {
		type = _type;
	}
	
	private boolean isLogin;

	public boolean getIsLogin() {
		return isLogin;
	}

	public void setIsLogin(boolean _isLogin) {
		isLogin = _isLogin;
	}

	@Override
	public void read(OZDataInputStream stream, int _version) throws IOException {
		super.read(stream, _version);

		type = stream.readInt();
		
		// isLogin is read only for LOGIN_SERVER; for any other type it keeps its prior value,
		// which is false on a new instance.
		switch (type) {
		case LOGIN_SERVER: {
			isLogin = stream.readBoolean();
			break;
		}
		}
	}

	@Override
	public void write(OZDataOutputStream stream) throws IOException {
		super.write(stream);

		stream.writeInt(type);
		
		switch (type) {
		case LOGIN_SERVER: {
			stream.writeBoolean(isLogin);
			break;
		}
		}
	}
}
