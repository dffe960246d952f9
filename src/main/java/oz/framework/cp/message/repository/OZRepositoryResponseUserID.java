/*
 * Returns a group id or a user id, chosen by the type code. read and write follow the same order:
 * env, then the type, then one int for either of two codes. write also prefixes the class name.
 * orgGroupId has accessors, but neither read nor write moves it, so it never crosses the stream.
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
 * 사용자 및 그룹의 ID를 Response로 받아들이기 위한 클래스.
 */
public class OZRepositoryResponseUserID extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseUserID");

	private int type;

	/**
	 * Carried only for the group id type code.
	 */
	private int groupId;
	private int orgGroupId;
	/**
	 * Carried only for the user id type code.
	 */
	private int userId;

	public OZRepositoryResponseUserID() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseUserID");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getOrgGroupId() {
		return orgGroupId;
	}

	public void setOrgGroupId(int orgGroupId) {
		this.orgGroupId = orgGroupId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			// Exactly one int follows the type for each handled code; the other id field is left
			// as it was.
			switch (type) {
			case 109: {
				setGroupId(in.readInt());
				break;
			}
			case 110: {
				setUserId(in.readInt());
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
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {
			case 109: {
				out.writeInt(getGroupId());
				break;
			}
			case 110: {
				out.writeInt(getUserId());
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
