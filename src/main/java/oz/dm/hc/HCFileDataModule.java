/*
 * Module of type 3 backed by a new file in the working directory. One FIStream on that file serves
 * as input for the data sets, and each init call opens an FOStream on the same file for the
 * incoming data. When application data would exceed the file's valid size, the records are copied
 * into a new file through CreateTmpl and every data set is pointed at it. CleanUp closes both
 * streams and deletes the file.
 */
package oz.dm.hc;

import java.io.File;
import java.io.IOException;

import oz.client.OZInformation;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.stream.FIStream;
import oz.dm.stream.FOStream;

public class HCFileDataModule extends HCAbstractDataModule
{
	private FIStream inputStream = null;
	private FileManager fileManager = null;

	/**
	 * Creates the backing file first, so the input stream opened next always has a file to read.
	 */
	public HCFileDataModule() throws IOException
	{
		super();

		fileManager = new FileManager();
		fileManager.SetDirRoot(OZInformation.getWorkingDir());
		if (fileManager == null)
			throw new IOException("out of memory");

		fileManager.CreateNewFile();
		if (inputStream == null)
		{
			inputStream = new FIStream(fileManager.GetFileName());
			if (inputStream == null)
				throw new IOException("out of memory");
		}
	}

	/**
	 * Points every data set of every list at the given input stream, which keeps all sets on the
	 * current file after a switch.
	 */
	private void setInputStreamForAll( FIStream in ) throws IOException
	{
		HCSetList tmpList = null;
		HCAbstractDataSet tmpSet = null;

		for (int k=0; k<hcSetListArray.size(); k++)
		{
			tmpList = (HCSetList)hcSetListArray.elementAt(k);
			for (int j=0; j<tmpList.GetDataSetCount(); j++)
			{
				tmpSet = tmpList.GetDataSet(j);
				tmpSet.SetInputStream(in);
			}
		}
	}

	/**
	 * A null setName, as in report set-up, never switches files. Otherwise a size check failure
	 * moves the data into a new file, reopens the input and repoints all sets. Any failure here is
	 * reported as a file-not-found IOException, and the output stream is attached to dm.
	 */
	private FOStream prepareOutputStream( IDataModule dm,String setName,int rowNo ) throws IOException
	{
		FOStream out = null;

		try
		{
		if (setName == null) ;
		else if (fileManager.CheckValidSize(dm.GetSize()))
			;
		else
		{
			fileManager.CreateFileName(null);
			this.CreateTmpl(fileManager.GetFileName());
			inputStream.close();
			inputStream = new FIStream(fileManager.GetFileName());
			if (inputStream == null)
				throw new IOException("out of memory");
			setInputStreamForAll(inputStream);
		}
		}catch (Exception e)
		{
			throw new IOException("[File]: file not found");
		}

		out = new FOStream(fileManager.GetFileName());
		if (out == null)
			throw new IOException("out of memory");
		dm.SetOutputStream(out);

		return out;
	}

	public int GetType()
	{
		return 3;
	}

	/**
	 * Group n of dm pairs with set list n, and data set i in both; group sizes come from dm.
	 */
	public void InitBatchReportStream( IDataModule dm ) throws IOException
	{
		FOStream out = this.prepareOutputStream(dm, null, -1);
		IDataSetGrp  rdsg = null;
		HCAbstractDataSet sp = null;
		HCSetList sl = null;

		for (int n=0; n<dm.GetDataSetGrpSize(); n++)
		{
			rdsg = dm.GetDataSetGrp(n);
			sl = (HCSetList)hcSetListArray.elementAt(n);
			for (int i=0; i<rdsg.GetDataSetSize(); i++)
			{
				sp = sl.GetDataSet(i);
				sp.SetInputStream(inputStream);
				sp.SetIsSet(true);
				rdsg.GetDataSet(i).SetOutputStream(out);
			}
		}
	}

	public void InitBatchApplicationStream(IDataModule dm,String setName,int rowNo) throws IOException
	{
		// New data is appended at the current end of the file, and only group 0, data set 0
		// receives the output stream.
		FOStream out = this.prepareOutputStream(dm, setName, rowNo);
		out.SetPos(out.size(),0);

		IDataSetGrp  rdsg = dm.GetDataSetGrp(0);
		HCSetList sl = this.getSetList(setName);
		HCAbstractDataSet sp = null;

		sp = sl.GetDataSet(rowNo);
		rdsg.GetDataSet(0).SetOutputStream(out);
		sp.SetInputStream(inputStream);
		sp.SetIsSet(true);

	}

	/**
	 * Uses the module-level stream fields instead of attaching streams to individual data sets.
	 */
	public void InitRTReportStream() throws IOException
	{
		iStream = inputStream;
		oStream = new FOStream(fileManager.GetFileName());
		if (oStream == null)
			throw new IOException("out of memory");
	}

	/**
	 * Returns the file offset where this set's appended data begins.
	 */
	public int InitRTApplicationStream(String setName,int rowNo) throws IOException
	{
		FOStream out = new FOStream(fileManager.GetFileName());

		int offset = out.size();
		out.SetPos(offset,0);

		HCRTDataSet sp = null;
		HCRTSetList sl = null;
		sl = (HCRTSetList)getSetList(setName);
		sp = (HCRTDataSet)sl.GetDataSetWithoutCheck(rowNo);
		sp.SetInputStream(inputStream);
		sp.SetOutputStrem(out);

		sp.SetIsSet(true);

		return offset;
	}

	/**
	 * Acts only if the file exists; both streams are closed before the delete, and a
	 * SecurityException is rethrown as an IOException.
	 */
	public void CleanUp() throws IOException
	{
		String fileName = fileManager.GetFileName();

		try
		{
			File f = new File(fileName);
			if (f.exists())
			{
				inputStream.close();
				if (oStream != null)
					oStream.close();

				if (!f.delete())
				{
					throw new IOException("Fail to delete " + fileName);
				}
			}
		}catch (SecurityException se)
		{
			throw new IOException("Fail to delete " + fileName + ": " + se.getMessage());
		}
	}
}
