/*
 * Returns user information, either a list of users for four type codes or a single user for one
 * code. The type code written after env tells read which object to build. In both directions the
 * payload is left to that object's own read and write. write prefixes the class name, while read
 * starts at env.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryUser;
import oz.framework.repository.UserList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 사용자들의 정보를 파악하기 위해서 필요한 클래스임
 */
public class OZRepositoryResponseUserList extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseUserList");

	private int type;

	/**
	 * Filled by read for the four list type codes only.
	 */
	private UserList userInfoList;

	/**
	 * Filled by read for the single-user code only.
	 */
	private RepositoryUser userInfo;

	public OZRepositoryResponseUserList() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseUserList");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public UserList getUserInfoList() {
		return userInfoList;
	}

	public void setUserInfoList(UserList userInfoList) {
		this.userInfoList = userInfoList;
	}

	public RepositoryUser getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(RepositoryUser userInfo) {
		this.userInfo = userInfo;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case 112:
			case 118:
			case 139:
			case 154: {
				// Each read makes a new list, discarding any previous one.
				userInfoList = new UserList();
				userInfoList.read(in);
				break;
			}
			case 182: {
				userInfo = new RepositoryUser();
				userInfo.read(in);
				break;
			}
			}
		} catch (IOException ie) {
			log.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			// message의 이름을 저장한다.

			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {
			case 112:
			case 118:
			case 139:
			case 154: {
				// The list or user matching the type must be set before writing, as its write is
				// called directly.
				userInfoList.write(out);
				break;
			}
			case 182: {
				userInfo.write(out);
				break;
			}
			}

			out.flush();
		} catch (IOException e) {
			log.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
