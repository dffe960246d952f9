/*
 * Sends item information to the client, either as a whole item list or as one item, chosen by the
 * type code. Ten type codes share the list payload and one code carries the single item. read and
 * write list the same codes, so each side knows which object follows the type. write starts with
 * the class name, then env and type; read starts at env. Both leave the payload layout to the
 * list's or item's own load and save.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryItemImpl;
import oz.framework.repository.RepositoryItemList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 아이템에 관한 정보들을 클라이언트로 보낼때 사용하려고 설계한 클래스.
 *
 */
public class OZRepositoryResponseItemList extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseItemList");

	private int type;

	/**
	 * Filled by read only for the ten list type codes; left untouched for any other code.
	 */
	private RepositoryItemList itemInfoList;

	/**
	 * Filled by read only for the single-item code.
	 */
	private RepositoryItemImpl itemInfo;

	public OZRepositoryResponseItemList() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseItemList");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public RepositoryItemList getItemInfoList() {
		return itemInfoList;
	}

	public void setItemInfoList(RepositoryItemList itemInfoList) {
		this.itemInfoList = itemInfoList;
	}

	public RepositoryItemImpl getItemInfo() {
		return itemInfo;
	}

	public void setItemInfo(RepositoryItemImpl itemInfo) {
		this.itemInfo = itemInfo;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case 127:
			case 131:
			case 137:
			case 138:
			case 161:
			case 191:
			case 193:
			case 197:
			case 198:
			case 199: {
				// A new list is created on each read, so entries from an earlier read are never
				// mixed in.
				itemInfoList = new RepositoryItemList();
				itemInfoList.load(in);
				break;
			}
			case 172: {
				itemInfo = new RepositoryItemImpl();
				itemInfo.load(in);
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
			case 127:
			case 131:
			case 137:
			case 138:
			case 161:
			case 191:
			case 193:
			case 197:
			case 198:
			case 199: {
				// The object matching the type must have been set before writing, since save is
				// called on it directly.
				itemInfoList.save(out);

				break;
			}
			case 172: {
				itemInfo.save(out);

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
