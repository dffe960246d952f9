/*
 * Carries a list of item index strings from server to client. write emits the class name, the
 * environment, the type and, for the one handled type, a count followed by that many strings. read
 * consumes the same sequence starting at the environment block. Any other type code carries no
 * payload and leaves the list unchanged.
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
 * 아이템 공통코드중에서 index관련 리스트를 받기위해서 사용하는 클래스
 */
public class OZRepositoryResponseItemIndex extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseItemIndex");

	private int type;

	private String[] itemIndexList;

	public OZRepositoryResponseItemIndex() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseItemIndex");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setItemIndexList(String[] indexList) {
		itemIndexList = indexList;
	}

	public String[] getItemIndexList() {
		return itemIndexList;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case 160: {
				// The count comes from the stream, and the loop reads exactly that many strings.
				// Example: count 2 followed by strings a and b yields {a, b}. A count of zero
				// gives an empty array, and a negative count makes the allocation throw.
				int indicies = in.readInt();
				itemIndexList = new String[indicies];

				for (int i = 0; i < indicies; i++) {
					itemIndexList[i] = in.readString();
				}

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
			case 160: {
				// The length prefix lets read size its array before the strings arrive; the list
				// must be set before writing this type.
				out.writeInt(itemIndexList.length);

				for (int i = 0; i < itemIndexList.length; i++) {
					out.writeString(itemIndexList[i]);
				}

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
