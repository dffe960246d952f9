/*
 * Wires in-memory stream pairs so that what one side writes can be read by the other. Each Init
 * method builds a PIStream, wraps it in a DIStream for reading, then builds a POStream on that
 * same PIStream object and wraps it in a DOStream for writing. The batch methods hand these
 * streams to data sets taken from this module's set lists and from the IDataModule passed in.
 * InitRTReportStream stores them in the inherited iStream and oStream fields instead. The
 * real-time methods always size the buffer at 4096, while the batch ones size it from bodySize or
 * from the target set's raw data size.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.stream.DIStream;
import oz.dm.stream.DOStream;
import oz.dm.stream.PIStream;
import oz.dm.stream.POStream;

public class HCMemoryDataModule extends HCAbstractDataModule {

	public int GetType() {
		 return 2;
	}

	public void InitBatchReportStream(IDataModule module) throws IOException {
		PIStream pi_stream = null;
			// The buffer is sized from the inherited bodySize, and one DIStream is shared by every
			// data set in every set list below, so all of them read from the same buffer.
			pi_stream = new PIStream(this.bodySize);
		if( pi_stream == null )	throw new IOException("out of memory");

		DIStream di_stream = new DIStream(pi_stream);
		if( di_stream == null ) throw new IOException("out of memory");

		for(int i=0;i<hcSetListArray.size();i++)
		{
			HCSetList list = (HCSetList)hcSetListArray.elementAt(i);
			for(int j=0;j<list.GetDataSetCount();j++)
			{
				HCAbstractDataSet set = list.GetDataSet(j);
				set.SetInputStream(di_stream);
				set.SetIsSet(true);
			}
		}

		// The writer side is built over the same PIStream object the readers were given, which
		// ties the module's output to this module's inputs.
		POStream po_stream = new POStream(pi_stream);
		if( po_stream == null )	throw new IOException("out of memory");

		DOStream do_stream = new DOStream(po_stream);
		if( do_stream == null ) throw new IOException("out of memory");

		// The module and each data set in each of its groups all receive the one DOStream.
		module.SetOutputStream(do_stream);
		for(int i=0;i<module.GetDataSetGrpSize();i++)
		{
			IDataSetGrp grp = module.GetDataSetGrp(i);
			for(int j=0;j<grp.GetDataSetSize();j++)
				grp.GetDataSet(j).SetOutputStream(do_stream);
		}
	}

	public void InitBatchApplicationStream(IDataModule module, String sl_id, int ds_id)
	throws IOException
	{
		PIStream pi_stream = null;
		DIStream di_stream = null;
		POStream po_stream = null;
		DOStream do_stream = null;

		IDataSetGrp grp = null;
		HCAbstractDataSet set = null;
		IDataSet outSet = null;

		// Only group 0 of the target module and data set 0 of that group take part; the input side
		// is the single set named by sl_id and ds_id.
		grp = module.GetDataSetGrp(0);
		set = this.getSetList(sl_id).GetDataSet(ds_id);

		pi_stream = new PIStream(set.GetRawDataSize());
		if( pi_stream == null ) throw new IOException("out of memory");

		di_stream = new DIStream(pi_stream);
		if( di_stream == null ) throw new IOException("out of memory");

		// The set is closed before its input is replaced by the new stream, whose buffer is sized
		// from the set's raw data size.
		set.Close();

		set.SetInputStream(di_stream);
		set.SetIsSet(true);

		outSet = grp.GetDataSet(0);

		po_stream = new POStream(pi_stream);
		if( po_stream == null ) throw new IOException("out of memory");

		do_stream = new DOStream(po_stream);
		if( do_stream == null ) throw new IOException("out of memory");

		outSet.SetOutputStream(do_stream);
		return;
	}


	public void InitRTReportStream()
	throws IOException
	{

		PIStream pi_stream = new PIStream(4096);
		if( pi_stream == null ) throw new IOException("out of memory");

		iStream = new DIStream(pi_stream);
		if( iStream == null ) throw new IOException("out of memory");

		POStream po_stream = new POStream(pi_stream);
		if( po_stream == null ) throw new IOException("out of memory");

		oStream = new DOStream(po_stream);
		if( oStream == null ) throw new IOException("out of memory");
	}


	public int InitRTApplicationStream( String sl_id, int ds_id )
	throws IOException
	{
		PIStream pi_stream = null;
		DIStream di_stream = null;
		POStream po_stream = null;
		DOStream do_stream = null;

		HCRTDataSet set = null;

		pi_stream = new PIStream(4096);
		if( pi_stream == null ) throw new IOException("out of memory");

		di_stream = new DIStream(pi_stream);
		if( di_stream == null ) throw new IOException("out of memory");


		po_stream = new POStream(pi_stream);
		if( po_stream == null )	throw new IOException("out of memory");

		do_stream = new DOStream(po_stream);
		if( do_stream == null ) throw new IOException("out of memory");

		// The cast requires sl_id to name an HCRTSetList; GetDataSetWithoutCheck returns at once
		// without waiting for the set to be filled, and gives null for an out-of-range ds_id.
		HCRTSetList sl = (HCRTSetList)getSetList(sl_id);
		set = (HCRTDataSet)sl.GetDataSetWithoutCheck(ds_id);

		set.SetInputStream(di_stream);
		// Unlike the batch path, this one data set receives both the reader and the writer built
		// over one PIStream.
		set.SetOutputStrem(do_stream);
		set.SetIsSet(true);

		// Always returns 0; failures surface only as exceptions.
		return 0;
	}

}
