/*
 * Returns one user attribute: a numeric id for one type code or a name for another. read and write
 * handle env and the type code in the same order, then one field chosen by the type; write also
 * prefixes the class name. The field belonging to the other code keeps its prior value.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Server로 부터 결과를 Response로 받고 저장하기 위한 클래스.
 */
public class OZRepositoryResponseUser extends OZCPResponseAbstract implements OZRepositoryConst {
	/**
	 * Logs read and write failures before the exception is rethrown; unlike the other loggers
	 * here, it is visible to subclasses.
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseUser");

	private int type;

	private int userId;
	private String userName;

	public OZRepositoryResponseUser() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseUser");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			// The type decides whether an int or a string follows; any other code ends the message
			// after the type.
			switch (type) {
			case 100: {
				setUserId(in.readInt());
				break;
			}
			case 173: {
				setUserName(in.readString());
				break;
			}
			}
		} catch (IOException ie) {
			cat.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {

			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {

			case 100: {
				out.writeInt(getUserId());
				break;
			}
			case 173: {
				// A name must be set for this type; how a null is written depends on writeString.
				out.writeString(getUserName());
				break;
			}
			}

			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
