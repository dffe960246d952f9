/*
 * Batch set list that holds the data sets of one named set in a vector and walks them with an
 * index cursor. CopyFrame duplicates only the list's descriptive attributes, and
 * HCApplicationAgent refills the copy with data sets. PrintInfo walks the sets with init and next
 * and prints every set marked as set.
 */
package oz.dm.hc;

import java.io.IOException;
import java.io.PrintStream;

import oz.dm.OZBindException;

public final class HCBatchSetList extends HCSetList
{

	public static final int BATCH_SET_LIST = 0 ;

	/**
	 * Constructor for HCBatchSetList.
	 */
	public HCBatchSetList()
	{
		super();
	}

	public HCBatchSetList( String dataSetName )
	{
		super(dataSetName);
	}

	/**
	 * Copies the name, sign flag, protocol, meta and master name but no data sets; meta is the
	 * same object, not a copy.
	 */
	public HCSetList CopyFrame( )
	{
		HCSetList hcsl = new HCBatchSetList();

		hcsl.dataSetName = this.dataSetName;
		hcsl.doSign = this.doSign;
		hcsl.protocolName = this.protocolName;
		hcsl.meta = this.meta;
		hcsl.masterSetName = this.masterSetName;

		return hcsl;
	}

	public int GetType()
	{
		return BATCH_SET_LIST;
	}


	public HCAbstractDataSet[] getDataSets() throws IOException
	{

		HCAbstractDataSet[] retds;

		retds = new HCAbstractDataSet[dataSetList.size()];
		if ( retds == null )
			throw new IOException("out of memory");

		dataSetList.copyInto(retds);

		return retds;
	}

	/**
	 * Negative n gives null; n past the end falls back to the first set, e.g. with two sets n=5
	 * returns set 0.
	 */
	public HCAbstractDataSet GetDataSet(int n)
	{
		if (n < 0)
			return null;

		if (n >= dataSetList.size())
			n = 0;
		return (HCAbstractDataSet)dataSetList.elementAt(n);
	}

	public int GetDataSetCount() throws IOException
	{
		return dataSetList.size();
	}

	public void init()
	{
		setListIndex = -1;
	}
	/**
	 * init sets the index to -1, so the first next lands on 0 and returns false once the index
	 * passes the last set.
	 */
	public boolean next()
	{

		setListIndex++;

		if(setListIndex >= dataSetList.size())
			return false;

		return true;
	}

	void PrintInfo(PrintStream out) throws OZBindException
	{
		this.init();
		int idx = 0;

		HCAbstractDataSet hcds;

		// idx advances together with setListIndex, so idx-1 below is the printed set's position;
		// sets not marked as set are skipped.
		while(this.next())
		{
			hcds = this.GetDataSet(idx++);
			if (!hcds.GetIsSet())
				continue;

			out.println("**************************************************************************");
			out.print("  ");
			out.print(dataSetName);
			out.print(" ");
			out.print(idx-1);
			out.print("  [Total Row Count : ");
			out.print(hcds.getRowCount());
			out.print("] [Signed : ");
			out.print(doSign);
			out.print("] [Protocol : ");
			out.print(protocolName);
			out.println("]");

			out.println("**************************************************************************");

			hcds.PrintInfo(out);
		}
	}
}
