/*
 * Answers a lookup keyed by item: after the envelope an int type code says which single id
 * follows, a group id for code 124, an item id for 201 or a category id for 123. Only the id
 * matching the code crosses the wire; the other two fields are neither read nor written and keep
 * whatever value they had. read and write keep the same order, with write adding the class name
 * before the envelope.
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
 * Response packet for get information by item id
 * 
 */
public class OZRepositoryResponseInfoByItem extends OZCPResponseAbstract
		implements OZRepositoryConst {
	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".OZRepositoryResponseInfoByItem");
	private int type;
	private int itemId;
	private int groupId;
	private int categoryId;

	public OZRepositoryResponseInfoByItem() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseInfoByItem");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Read CP data from the stream.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);

			this.setType(in.readInt());
			// For example type 201 followed by the int 42 sets itemId to 42 while groupId and
			// categoryId stay 0 on a fresh object; an unlisted code carries the type alone.
			switch (type) {
			case 124:
				this.setGroupId(in.readInt());
				break;
			case 201:
				this.setItemId(in.readInt());
				break;
			case 123:
				this.setCategoryId(in.readInt());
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
			// The reader is expected to have consumed this name already, since read begins at the
			// envelope.
			out.writeString(getClassName());

			env.write(out);

			out.writeInt(this.getType());
			switch (type) {
			case 124:
				out.writeInt(getGroupId());
				break;
			case 201:
				out.writeInt(getItemId());
				break;
			case 123:
				out.writeInt(getCategoryId());
				break;
			}
			out.flush();
		} catch (IOException ioe) {
			// Logged and rethrown so the caller still sees the send failure.
			logger.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}
}
