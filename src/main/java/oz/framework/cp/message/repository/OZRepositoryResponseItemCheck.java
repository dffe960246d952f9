/*
 * Carries the result of an item check back across the network. Depending on the type code, it
 * holds a checkout-user flag, an item content stream or a history list. read and write mirror each
 * other: the environment block first, then the int type, then a payload whose layout also depends
 * on the peer version that env reports. Both sides must therefore agree on that version. write
 * prefixes the class name, while read begins at the environment block.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryHistoryList;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 아이템 체크아웃 사용자, 아이템 내용, 이력 리스트를 받기위해서 사용하는 클래스
 */
public class OZRepositoryResponseItemCheck extends OZCPResponseAbstract implements OZRepositoryConst {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
			+ ".OZRepositoryResponseItemCheck");

	/**
	 * Selects which payload read and write handle; a code outside the switch cases moves only env
	 * and the type.
	 */
	private int type;

	/**
	 * write closes this after flushing, so the stream is spent once the message has been written.
	 */
	private InputStream inputStream;

	private boolean checkOutUser;

	private RepositoryHistoryList historyInfoList;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public boolean getCheckOutUser() {
		return checkOutUser;
	}

	public void setCheckOutUser(boolean checkOutUser) {
		this.checkOutUser = checkOutUser;
	}

	public RepositoryHistoryList getHistoryInfoList() {
		return historyInfoList;
	}

	public void setHistoryInfoList(RepositoryHistoryList historyInfoList) {
		this.historyInfoList = historyInfoList;
	}

	public OZRepositoryResponseItemCheck() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseItemCheck");
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case 164: {
				// Older peers send no flag for this type, so checkOutUser keeps its previous
				// value, which is false on a new object.
				if (env.getCPYourVersion() >= 20050330) {
					setCheckOutUser(in.readBoolean());
				}

				break;
			}
			case 166: {
				if (env.getCPYourVersion() >= 20050330) {
					setCheckOutUser(in.readBoolean());
				}

				break;
			}
			case 167: {
				// Newer peers get the item content in zipped form; this branch must match the one
				// write takes for the same version.
				if (env.getCPYourVersion() >= 20060526) {
					setInputStream(StreamUtil.readZipItem(in));
				} else {
					setInputStream(StreamUtil.readItem(in));
				}

				break;
			}
			case 168: {
				// A fresh list is built on each read, replacing any earlier one.
				historyInfoList = new RepositoryHistoryList();
				historyInfoList.load(in);

				break;
			}
			case 170: {
				// Unlike the two earlier flag cases, this one reads the flag regardless of peer
				// version.
				setCheckOutUser(in.readBoolean());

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
			case 164: {
				if (env.getCPYourVersion() >= 20050330) {
					out.writeBoolean(getCheckOutUser());
				}

				break;
			}
			case 166: {
				if (env.getCPYourVersion() >= 20050330) {
					out.writeBoolean(getCheckOutUser());
				}

				break;
			}
			case 167: {
				if (env.getCPYourVersion() >= 20060526) {
					StreamUtil.writeZipItem(out, getInputStream());
				} else {
					StreamUtil.writeItem(out, getInputStream());
				}
				break;
			}
			case 168: {
				historyInfoList.save(out);

				break;
			}
			case 170: {
				out.writeBoolean(getCheckOutUser());

				break;
			}

			}
			// The stream is closed only after the flush and only when content was set, but this
			// happens for every type, not just the content type.
			out.flush();
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException ie) {
			log.error("Error occured in writing Message on network", ie);
			throw ie;
		}
	}
}
