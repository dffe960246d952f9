/*
 * Carries group data in a response: after the envelope an int type code selects whether a whole
 * RepositoryGroupList or a single RepositoryGroupImpl follows, and each of those loads and saves
 * its own fields through the stream. The two object fields are alternatives; read fills only the
 * one matching the type code and write uses only that one, leaving the other as it was. Codes
 * outside both lists carry the type alone.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryGroupImpl;
import oz.framework.repository.RepositoryGroupList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Get group response pack
 * 
 */
public class OZRepositoryResponseGroupList extends OZCPResponseAbstract
		implements OZRepositoryConst {
	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".OZRepositoryResponseGroupList");
	private int type;
	private RepositoryGroupList groupInfoList;
	private RepositoryGroupImpl groupInfo;

	public OZRepositoryResponseGroupList() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseGroupList");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public RepositoryGroupList getGroupInfoList() {
		return groupInfoList;
	}

	public void setGroupInfoList(RepositoryGroupList groupInfoList) {
		this.groupInfoList = groupInfoList;
	}

	public RepositoryGroupImpl getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(RepositoryGroupImpl groupInfo) {
		this.groupInfo = groupInfo;
	}

	/**
	 * Read CP data from the stream.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);

			this.setType(in.readInt());
			switch (type) {
			case 119:
			case 140:
			case 155:
			case 311:
			case 409:
				// A new list is built on every read so no entries from an earlier message carry
				// over; its own load decides how much of the stream it consumes.
				groupInfoList = new RepositoryGroupList();
				groupInfoList.load(in);
				break;
			case 184:
				// Only code 184 carries a single group instead of a list.
				groupInfo = new RepositoryGroupImpl();
				groupInfo.load(in);
				break;
			}

		} catch (IOException ioe) {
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
			out.writeString(getClassName());

			env.write(out);

			out.writeInt(this.getType());
			switch (type) {
			case 119:
			case 140:
			case 155:
			case 311:
			case 409:
				// There is no null check: for these codes groupInfoList must be set before write,
				// and for code 184 groupInfo must be set.
				groupInfoList.save(out);
				break;
			case 184:
				groupInfo.save(out);
				break;
			}
			out.flush();
		} catch (IOException ioe) {
			logger.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}
}
