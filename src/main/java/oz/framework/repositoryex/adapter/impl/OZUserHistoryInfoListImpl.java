/*
 * Keeps an ordered list of user-history records and serializes it as an int count followed by one
 * OZUserHistoryInfoImpl attribute list per record. It follows the same read and write pattern as
 * the item list.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZUserHistoryInfo;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;

public class OZUserHistoryInfoListImpl implements IOZCPable, IOZUserHistoryInfoList {
	private Vector userHistoryInfos = new Vector();

	public OZUserHistoryInfoListImpl() {}

	/**
	 * Shares the source list's element references in index order rather than copying the records.
	 */
	public OZUserHistoryInfoListImpl(IOZUserHistoryInfoList userHistoryInfoList) {
		for (int i = 0; i < userHistoryInfoList.getSize(); i++) {
			userHistoryInfos.add(userHistoryInfoList.getUserHistoryInfo(i));
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		// Starting with a new vector means read replaces the current contents instead of appending
		// to them.
		userHistoryInfos = new Vector();

		int size = in.readInt();
		OZUserHistoryInfoImpl userHistoryInfo = null;

		for (int i = 0; i < size; i++) {
			userHistoryInfo = new OZUserHistoryInfoImpl();
			userHistoryInfo.read(in);
			addUserHistoryInf(userHistoryInfo);
		}
	}

	public void addUserHistoryInf(IOZUserHistoryInfo item) {
		userHistoryInfos.add(item);
	}

	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(getSize());

		OZUserHistoryInfoImpl userHistoryInfo = null;

		for (int i = 0; i < getSize(); i++) {
			// Wrapping each element in OZUserHistoryInfoImpl writes any IOZUserHistoryInfo
			// implementation in the layout read expects.
			userHistoryInfo = new OZUserHistoryInfoImpl(getUserHistoryInfo(i));
			userHistoryInfo.write(out);
		}
	}

	public IOZUserHistoryInfo getUserHistoryInfo(int i) {
		return (IOZUserHistoryInfo) userHistoryInfos.elementAt(i);
	}

	public int getSize() {
		return userHistoryInfos.size();
	}

	public IOZUserHistoryInfo[] getUserHistoryInfos() {
		// The array has exactly getSize() slots and is filled in list order with the same
		// references the vector holds.
		IOZUserHistoryInfo[] userHistoryInfos = new IOZUserHistoryInfo[getSize()];
		this.userHistoryInfos.copyInto(userHistoryInfos);
		return userHistoryInfos;
	}

}
