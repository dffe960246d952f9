/*
 * Returns whether a password check passed. After env and the type code, only the
 * REPOSITORY_CHECK_USERPWD type carries a payload, one boolean. write also prefixes the class
 * name. Other type codes send nothing after the type.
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
 * Server에서 password에 대한 결과를 Response로 받아들이기 위해서 필요한 클래스.
 */
public class OZRepositoryResponseUserPwd extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseUserPwd");

	private int type;

	/**
	 * False on a new object, and it stays so when read meets any other type code.
	 */
	private boolean checkPwd;

	public OZRepositoryResponseUserPwd() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseUserPwd");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getCheckPwd() {
		return checkPwd;
	}

	public void setCheckPwd(boolean checkPwd) {
		this.checkPwd = checkPwd;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			// This case uses the named constant from OZRepositoryConst; read and write must test
			// the same code for the boolean to line up.
			case REPOSITORY_CHECK_USERPWD: {
				setCheckPwd(in.readBoolean());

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
			case REPOSITORY_CHECK_USERPWD: {
				out.writeBoolean(getCheckPwd());

				break;
			}
			}

			out.flush();
		} catch (IOException ie) {
			log.error("Error occured in writing Message on network", ie);
			throw ie;
		}
	}
}
