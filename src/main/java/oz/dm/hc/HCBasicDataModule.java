/*
 * Module of type 1 that serves batch report data from an in-memory byte array; every other stream
 * set-up mode throws.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.intermediate.IBasicDataModule;
import oz.dm.intermediate.IDataModule;
import oz.dm.stream.BAIStream;
import oz.dm.stream.DIStream;

public class HCBasicDataModule extends HCAbstractDataModule
{
	public HCBasicDataModule()
	{
	}

	public int GetType()
	{
		return 1;
	}

	/**
	 * Marks the module as binding, then wraps the module's bytes in a single DIStream that every
	 * data set of every list shares, and flags each set as set.
	 */
	public void InitBatchReportStream( IDataModule inDm ) throws IOException
	{

		this.SetBindingState(true);
		IBasicDataModule dm = (IBasicDataModule)inDm;
		byte[] v = dm.GetBytes();
		BAIStream bis = new BAIStream(v);
		DIStream rem = new DIStream(bis);
		if(rem==null)
			throw new IOException("out of memory");

		HCAbstractDataSet sp = null;
		HCSetList sl = null;
		for (int n=0; n<hcSetListArray.size(); n++) {
			sl = (HCSetList)hcSetListArray.elementAt(n);
			for (int i=0; i<sl.GetDataSetCount(); i++) {
				sp = sl.GetDataSet(i);
				sp.SetInputStream(rem);
				sp.SetIsSet(true);
				}
			}
	}

	public void InitBatchApplicationStream(IDataModule inDm,String setName,int rowNo) throws IOException
	{
		throw new IOException("unsupport");
	}

	public void InitRTReportStream() throws IOException
	{
		throw new IOException("unsupport");
	}

	public int InitRTApplicationStream(String setName,int rowNo) throws IOException
	{
		throw new IOException("unsupport");
	}
}
