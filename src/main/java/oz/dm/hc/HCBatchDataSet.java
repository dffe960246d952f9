/*
 * Batch data set that reads records from the shared stream, polling through the sleeper until a
 * record's bytes are available. It starts with isComplete true. The cursor methods read the row at
 * currentRowIndex and then advance.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.OZBindException;
import oz.dm.intermediate.RecordInfo;
import oz.framework.policy.ExceptionFactory;

public class HCBatchDataSet extends HCAbstractDataSet
{
	public HCBatchDataSet()
	{
		super();
		isComplete = true;
	}

	// Waits until the current record is available in the stream, then reads its data fields.
	private void readCurrentRecord() throws OZBindException
	{
		BasicField[] dataFields = meta.GetDataFields();

		int n = dataFields.length;
		while (true)
		{
			// A fault flagged by the read agent thread ends the wait with a bind exception instead
			// of polling forever.
			if (GetThreadFault())
			{
				throw ExceptionFactory.createBindException(
							10108001, getName(),
					    	"the error occurred in the read agent thread.\n");
			}

			RecordInfo t = (RecordInfo)recordInfo.get(currentRowIndex);

			int pos = t.GetPos();
			int length = t.GetLength();

			try{
				// A negative position or length, or a SetPos that returns false, means the record
				// is not available yet, so the loop sleeps and retries; success resets the
				// sleeper.
				if (pos >= 0 && length >= 0)
				{
					if (iStream.SetPos(pos,length))
					{
						sleeper.Init();
						break;
					}
				}
			}catch (IOException e)
			{
				throw ExceptionFactory.createBindException(
						10108001, getName(),
				    	e.getMessage());
			}

			sleeper.Sleep();

		}

		try{
			for (int i=0; i<n; i++)
			{
				dataFields[i].readValue(iStream);
			}
		}catch (IOException e){
			throw ExceptionFactory.createBindException(
						10108001,getName(),
				    	e.getMessage());
		}
	}

	public void first()
	{
		currentRowIndex = 0;
	}

	/**
	 * Reads the row at the cursor and then advances it; returns false at the end or when the meta
	 * set has no data fields.
	 */
	public boolean next() throws OZBindException
	{

		BasicField[] dataFields = null;
		dataFields = meta.GetDataFields();
		if (EOF() || dataFields == null)
			return false;

		readCurrentRecord();
		currentRowIndex++;
		return true;
	}

	/**
	 * no counts rows already passed: move(3) reads row 2 and leaves the cursor at 3, so the next
	 * next() reads row 3. A value of zero or less leaves the cursor unchanged.
	 */
	public void move(int no) throws OZBindException
	{
		if (no <= 0) return ;
		currentRowIndex = no-1;
		readCurrentRecord();
		currentRowIndex = no;
	}
}
