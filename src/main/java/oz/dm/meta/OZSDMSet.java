/*
 * Reads a data set's rows from an SDM stream that the statement supplies. The stream is read into
 * an intermediate module and converted to an HC module, and one data set is then picked by name
 * and position. The name and index come from setAttr or the setters and must be set before
 * getResultSet runs.
 */
package oz.dm.meta;

import java.io.IOException;
import java.sql.ResultSet;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.policy.ExceptionFactory;

public final class OZSDMSet extends OZRSDataSet2
{
	private String sdmSetName;
	private int index;
	
	public void setSDMSetName(String sdmSetName)
	{
		this.sdmSetName  = sdmSetName;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	public String getSDMSetName()
	{
		return sdmSetName;
	}
	public int getIndex()
	{
		return index;
	}
	/**
	 * Each call reads and converts the whole stream again; Read fills the intermediate module
	 * passed in, so the caller's instance is changed.
	 */
	public ResultSet getResultSet(IDataModule intermediateModule)
			  	 throws OZBindException
	{
		IDataModule imod = intermediateModule;
		OZDataInputStream ii2cs = new OZDataInputStream(statement.getStream());
		try
		{
			imod.Read(ii2cs);
			HCDataModule hcModule = HCDataModuleFactory.GetInstance(1);
			new ConvertI2HC(imod, hcModule).Transe();
			hcModule.InitBatchReportStream(imod);
			HCDataSet[] sdmSets = hcModule.getDataSets(sdmSetName);
			// No set with this name raises 15001006; an index at or past the count raises
			// 15001007, so index 2 fails when there are two sets.
			if ((sdmSets == null)||(sdmSets.length==0))
			{
				String tempMsg = "[DataSet Name : "+sdmSetName
				+ "] Can't find this dataset form SDM file.";
				cat.error
				(Helper.msg(15001006,
				tempMsg,
				getDataModule().getODIFilename(),
				getName(),
				sdmSetName));
				throw ExceptionFactory.createBindException(15001006,
				getName(), tempMsg);
			}
			else if (sdmSets.length <= index)
			{
				String tempMsg ="[Index : "+index+"; Set size of SDM file : "
				+sdmSets.length+ "] Too large index.";
				cat.error
				(Helper.msg(15001007,
				tempMsg,getDataModule().getODIFilename(),
				getName(),
				sdmSetName));
				throw ExceptionFactory.createBindException(15001007,
				getName(), tempMsg);
			}

			return sdmSets[index].getResultSet();
		}
		catch (IOException ie)
		{
			String tempMsg ="Occured I/O error for reading data from SDM file.";
			cat.error
			(Helper.msg(15001005,
			tempMsg,getDataModule().getODIFilename(),
			getName(),
			sdmSetName), ie);
			throw ExceptionFactory.createBindException(15001005,
			getName(), tempMsg, ie);
		}
		finally
		{
			// Close errors are ignored so they do not replace the returned result or a bind
			// exception in flight.
			if (ii2cs != null)
			try{ii2cs.close(); } catch (IOException io){};
		}
	}

	/**
	 * Does nothing; the result set is not closed here.
	 */
	public void releaseResultSet(ResultSet rs)
	{
	}

	public void setAttr(AttributeList atts)
	{
		super.setAttr(atts);
		this.sdmSetName = atts.getValue("SDMSETNAME");
		// INDEX must be a valid integer; a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		this.index = Integer.parseInt(atts.getValue("INDEX"));
	}

	public int getODI_ClassID()
	{
		return 205;
	}
}
