/*
 * Keeps an ordered list of IOZItemInfo objects and serializes it as an int count followed by that
 * many OZItemInfoImpl attribute lists. It can be built from another list, from a
 * RepositoryItemList, or from a stream.
 */
package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repository.RepositoryItemList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;

public class OZItemInfoListImpl implements IOZCPable, IOZItemInfoList {
	private Vector items = new Vector();

	public OZItemInfoListImpl() {}

	/**
	 * Adds the same element references in index order; the item objects themselves are shared with
	 * the source list, not duplicated.
	 */
	public OZItemInfoListImpl(IOZItemInfoList itemInfoList) {
		for (int i = 0; i < itemInfoList.getSize(); i++) {
			items.add(itemInfoList.getItemInfo(i));
		}
	}

	public OZItemInfoListImpl(RepositoryItemList repositoryItemList) {
		for (int i = 0; i < repositoryItemList.size(); i++) {
			items.add(new OZItemInfoImpl(repositoryItemList.get(i)));
		}
	}

	public void addItemInfo(IOZItemInfo item) {
		items.add(item);
	}

	/**
	 * @param i index of the item
	 */
	public IOZItemInfo getItemInfo(int i) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
		// getSize()-1.
		return (IOZItemInfo) items.elementAt(i);
	}

	public int getSize() {
		return items.size();
	}

	public IOZItemInfo[] getItemInfos() {
		IOZItemInfo[] items = new IOZItemInfo[getSize()];
		this.items.copyInto(items);
		return items;
	}

	public void read(OZDataInputStream in) throws IOException {
		// Replaces the vector, so any items held before read are discarded rather than appended
		// to.
		items = new Vector();

		int itemNum = in.readInt();
		OZItemInfoImpl item = null;

		for (int i = 0; i < itemNum; i++) {
			item = new OZItemInfoImpl();
			item.read(in);
			addItemInfo(item);
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(getSize());

		OZItemInfoImpl item = null;

		for (int i = 0; i < getSize(); i++) {
			// Each element is first wrapped in an OZItemInfoImpl, so any IOZItemInfo
			// implementation is written in the same attribute-list layout that read expects.
			item = new OZItemInfoImpl(getItemInfo(i));
			item.write(out);
		}
	}
}
