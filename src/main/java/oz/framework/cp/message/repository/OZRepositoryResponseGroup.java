/*
 * Carries a group response over the CP wire: write emits the class name, the shared envelope, an
 * int type code and, for type codes 113, 304 and 406, an int group id; read consumes the same
 * fields in the same order, starting at the envelope. Because the type code decides whether the
 * group id follows, both sides must agree on which codes carry it.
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
 * Response packet for group
 * 
 */
public class OZRepositoryResponseGroup extends OZCPResponseAbstract implements
		OZRepositoryConst {
	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".OZRepositoryResponseGroup");
	private int type;
	private int groupId;

	public OZRepositoryResponseGroup() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseGroup");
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

	/**
	 * Read CP data from the stream.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);

			// The type is stored before the switch because the switch tests the field; any other
			// code reads no group id, so groupId keeps its earlier value, 0 on a fresh object.
			this.setType(in.readInt());
			switch (type) {
			case 113:
			case 304:
			case 406:
				this.setGroupId(in.readInt());
				break;
			}

		} catch (IOException ioe) {
			// Logged and rethrown so the caller still sees the read failure.
			logger.error("Error occured during reading Message via network", ioe);
			throw ioe;
		}
	}

	/**
	 * Write CP data to the stream.
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// The class name precedes the envelope while read starts at the envelope, so the
			// reader expects the stream to be positioned past this name already.
			out.writeString(getClassName());

			env.write(out);

			out.writeInt(this.getType());
			switch (type) {
			case 113:
			case 304:
			case 406:
				out.writeInt(getGroupId());
				break;
			}
			out.flush();
		} catch (IOException ioe) {
			logger.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}
}
