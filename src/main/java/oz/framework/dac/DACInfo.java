/*
 * Holds a named, typed DAC entry with an attribute list and an array of OZDACItem, and moves it to
 * and from the OZ data streams. Every format writes name, type, the attribute list, an int item
 * count and then the items. The read and write pairs differ only in which OZDACItem variant
 * handles each item, so a reader must use the pair that matches the writer. openRead reads only
 * the header and leaves the stream at the first item; nextItem then pulls items one at a time, and
 * getCurrentItem returns the item just read.
 */
package oz.framework.dac;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

public class DACInfo
{
	public String name;
	public String type;
	public OZAttributeList attributes;
	public OZDACItem[] items;

	public DACInfo()
	{
		attributes = new OZAttributeList();
	}

	public void read2(OZDataInputStream in) throws IOException
	{
		name = in.readString();
		type = in.readString();

		attributes.read(in);

		int len = 0;
		len = in.readInt();
		items = new OZDACItem[len];
		for(int i=0; i<len; i++)
		{
			items[i] = new OZDACItem();
			items[i].read(in);
		}
	}

	public void write2(OZDataOutputStream out) throws IOException
	{
		out.writeString(name);
		out.writeString(type);

		attributes.write(out);

		int len = items.length;
		out.writeInt(len);
		for(int i=0; i<len; i++)
		{
			items[i].write(out);
		}
	}

	public void readV2(OZDataInputStream in) throws IOException
	{
		name = in.readString();
		type = in.readString();

		attributes.read(in);

		int len = 0;
		len = in.readInt();
		items = new OZDACItem[len];
		for(int i=0; i<len; i++)
		{
			items[i] = new OZDACItem();
			items[i].read2(in);
		}
	}

	public void writeV2(OZDataOutputStream out) throws IOException
	{
		out.writeString(name);
		out.writeString(type);

		attributes.write(out);

		int len = items.length;
		out.writeInt(len);
		for(int i=0; i<len; i++)
		{
			items[i].write2(out);
		}
	}

	public void readV3(OZDataInputStream in) throws IOException
	{
		name = in.readString();
		type = in.readString();

		attributes.read(in);

		int len = 0;
		len = in.readInt();
		items = new OZDACItem[len];
		for(int i=0; i<len; i++)
		{
			items[i] = new OZDACItem();
			items[i].read3(in);
		}
	}

	public void writeV3(OZDataOutputStream out) throws IOException
	{
		out.writeString(name);
		out.writeString(type);

		attributes.write(out);

		int len = items.length;
		out.writeInt(len);
		for(int i=0; i<len; i++)
		{
			items[i].write3(out);
		}
	}

	/**
	 * Cursor state for item-by-item reading. readIndex is one-based once nextItem has run, and
	 * openRead does not reset it, so one instance supports a single pass.
	 */
	private int readIndex = 0;
	private int itemCount = 0;

	private OZDACItem currentItem;
	private OZDataInputStream inputStream;
	private boolean extendedFormat;

	public void openRead(OZDataInputStream in, boolean extType) throws IOException
	{
		name = in.readString();
		type = in.readString();

		attributes.read(in);

		// A null items array marks streaming mode: nextItem then reads each item from inputStream
		// instead of indexing the array.
		items = null;
		itemCount = in.readInt();

		inputStream = in;
		extendedFormat = extType;
	}

	public boolean nextItem() throws IOException
	{
		// When no streamed count is set, the count comes from a filled items array, so the same
		// loop also walks items loaded by read2, readV2 or readV3.
		if(0 == itemCount)
		{
			itemCount = (null == items) ? 0 : items.length;
		}

		readIndex++;
		// Example: a count of 2 returns true, true, and then false on the third call.
		if(readIndex > itemCount) return false;
		if(null == items)
		{
			// A fresh item is read on each call from the shared stream, so nothing else may read
			// that stream until iteration ends.
			currentItem = new OZDACItem();
			if(extendedFormat)
				currentItem.read4(inputStream);
			else
				currentItem.read3(inputStream);
		}
		return true;
	}

	public OZDACItem getCurrentItem() throws IOException
	{
		return (null == items) ? currentItem : items[readIndex-1];
	}

	public int getItemCount()
	{
		return (null == items) ? itemCount : items.length;
	}
}
