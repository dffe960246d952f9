/*
 * Returns a user's description text. After env and the type code, only one type code carries a
 * payload, a single string. write additionally prefixes the class name and flushes. Other codes
 * send nothing beyond the type.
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
 * 사용자의 설명을 Response로 받아들이기 위해서 사용하는 클래스.
 * 
 */
public class OZRepositoryResponseUserDesc extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseUserDesc");

	private int type;

	/**
	 * Set by read only for the description type; otherwise it keeps whatever was set before.
	 */
	private String description;

	public OZRepositoryResponseUserDesc() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseUserDesc");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case 108: {
				setDescription(in.readString());
				break;
			}
			}
		} catch (IOException ie) {
			// The error is logged here and rethrown unchanged, so the caller still sees the
			// failure.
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
			case 108: {
				out.writeString(getDescription());
				break;
			}
			}

			// Flushing pushes the whole message out before write returns.
			out.flush();
		} catch (IOException e) {
			log.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
