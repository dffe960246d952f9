/*
 * Returns a login check result. For one type code the message also carries the keys of the static
 * OZCommonFileHeader password map. read adds each received entry to that map and write sends its
 * keys, so the map is process-wide state touched by every instance. How entries travel depends on
 * the peer version from env: older peers get no list, middle versions get plain strings, and the
 * newest get hex strings through the encrypt and decrypt helpers with a fixed key. The other two
 * handled codes carry only the flag.
 */
package oz.framework.cp.message.repository;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Iterator;

import oz.framework.cp.io.DecryptingInputStream;
import oz.framework.cp.io.EncryptingOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Server에서 로그인에 대한 결과를 Response로 받아들이기 위해서 필요한 클래스.
 * 
 */
public class OZRepositoryResponseUserLogin extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseUserLogin");

	private int type;

	private boolean checkLogin;

	public OZRepositoryResponseUserLogin() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseUserLogin");
	}

	/**
	 * Prints the class name without its package, e.g. [OZRepositoryResponseUserLogin] [Check
	 * Login=true]; with no dot, lastIndexOf gives -1 and the full name is kept.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(getClassName().substring(getClassName().lastIndexOf(".") + 1));
		sb.append("] ");
		sb.append("[Check Login=");
		sb.append(checkLogin);
		sb.append("]");
		return sb.toString();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getCheckLogin() {
		return checkLogin;
	}

	public void setCheckLogin(boolean checkLogin) {
		this.checkLogin = checkLogin;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case 176: {

				setCheckLogin(in.readBoolean());
				if (env.getCPYourVersion() >= 20070103) {
					// Count of entries that follow; zero adds nothing to the map.
					int size = in.readInt();
					String password = null;
					for (int i = 0; i < size; i++) {
						if (env.getCPYourVersion() >= 20070618) {
							// Newer peers send each entry as hex, decrypted here with the same key
							// write uses to encrypt.
							password = DecryptingInputStream.decryptHex("REPLACE_WITH_KEY".getBytes(), in.readString());
							// Only the key matters and the value is an empty string, so a
							// duplicate entry just replaces the same key.
							OZCommonFileHeader.s_PasswordMap.put(password, "");
						} else {
							OZCommonFileHeader.s_PasswordMap.put(in.readString(), "");
						}
					}
				}
				break;
			}

			case 177:
			case 190: {
				setCheckLogin(in.readBoolean());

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

			case 176: {

				out.writeBoolean(getCheckLogin());
				if (env.getCPYourVersion() >= 20070103) {
					// 상위 16비트에 뷰어 타입이 있으면 비밀번호 목록을 보내지 않는다.
					if ((env.getViewerType() & ~0 << 16) != 0) {
						out.writeInt(0);
					} else {
						// The count is written before iterating so read knows how many strings
						// follow; the map must not change between this size and the loop.
						out.writeInt(OZCommonFileHeader.s_PasswordMap.size());
						Iterator iterator = OZCommonFileHeader.s_PasswordMap.keySet().iterator();
						String password = "";
						while (iterator.hasNext()) {
							password = (String) iterator.next();
							// This per-entry branch must match read's version check, or the
							// receiver would decrypt a plain string or store a hex one.
							if (env.getCPYourVersion() >= 20070618) {
								out.writeString(EncryptingOutputStream.encryptToHex("REPLACE_WITH_KEY".getBytes(),
										password));
							} else {
								out.writeString(password);
							}
						}
					}
				}
				break;
			}
			case 177:
			case 190: {
				out.writeBoolean(getCheckLogin());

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
