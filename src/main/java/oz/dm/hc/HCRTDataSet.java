/*
 * Serves a data set whose records arrive while it is being read. SetRecordInfo appends the
 * position and length of each record as it lands, and SetComplete fixes the final row count.
 * Readers such as next, move, EOF, getRowCount and IsContainData poll with a Sleeper until the
 * record they need exists, the set is complete, or a thread fault is reported. readCurrentRow then
 * positions the input stream on the record and reads each data field in meta order.
 */
package oz.dm.hc;

import java.io.IOException;

import oz.dm.OZBindException;
import oz.dm.Sleeper;
import oz.dm.intermediate.RecordInfo;
import oz.dm.stream.DMOutputStream;
import oz.dm.util.OZLinkedList;
import oz.framework.policy.ExceptionFactory;

public class HCRTDataSet extends HCAbstractDataSet
{
	/**
	 * Records appended so far; before completion readers compare the cursor against this, and
	 * after it against rowCount.
	 */
	private int recordsAdded = 0;
	protected DMOutputStream oStream = null;
	/**
	 * Set by the first SetRecordInfo call and never cleared here.
	 */
	protected boolean isContainData = false;

	public void SetOutputStrem( DMOutputStream oStream )
	{
		this.oStream = oStream;
	}


	public void SetRecordInfo( int pos, int length )
	{
		isContainData = true;

		RecordInfo ri = new RecordInfo();
		ri.SetInfo( length, pos );

		if( recordInfo == null )
			recordInfo = new OZLinkedList();
		recordInfo.addLast( ri );
		++recordsAdded;
	}


	public HCRTDataSet()
	{
		recordInfo = new OZLinkedList();
	}


	public int getRowCount()
	{
		Sleeper sleeper = new Sleeper();
		// The do-while sleeps at least once, even when the set is already complete.
		do  sleeper.Sleep();  while( !isComplete );

		return rowCount;
	}


	/**
	 * rowIndex is 1-based. Values of zero or below, or past the last row, do nothing. Waits until
	 * that record has arrived, then reads row rowIndex-1 and leaves the cursor just past it. For example, move(3)
	 * reads row index 2 and sets currentRowIndex to 3.
	 */
	public void move( int rowIndex ) throws OZBindException
	{
		if( rowIndex <= 0 )  return;
		Sleeper sleeper = new Sleeper();
		while( recordsAdded < rowIndex && !isComplete && !GetThreadFault() )  sleeper.Sleep();
		// If completion came with fewer records than rowIndex and no fault, move returns without
		// reading; with a fault it goes on, and readCurrentRow throws the bind exception.
		if( recordsAdded < rowIndex && !GetThreadFault() )  return;

		currentRowIndex = rowIndex - 1;
		readCurrentRow();
		currentRowIndex = rowIndex;
	}


	public void SetComplete( boolean isEOF )
	throws IOException
	{
		// A null record list yields a row count of 0.
		rowCount   = (recordInfo == null) ? 0: recordInfo.size();
		isComplete = true;
		// The output stream is closed only at end of data and only if one was set.
		if( isEOF && oStream != null )  oStream.close();
	}


	private void readCurrentRow()
	throws OZBindException
	{
		BasicField[] bFields = meta.GetDataFields();
		int fieldCount = bFields.length;

		try
		{
			while( true )
			{
				if( GetThreadFault() )  throw  ExceptionFactory.createBindException( 10108001, getName(), "the error occurred in the read agent thread.\n");


				RecordInfo ri = (RecordInfo)recordInfo.get( currentRowIndex );
				int pos = ri.GetPos();
				int len = ri.GetLength();
				// A negative position or length, or a failed SetPos, is retried after sleeping
				// rather than reported, so this loop ends only by reading the row or by a thread
				// fault.
				if( pos < 0 || len < 0 )  { sleeper.Sleep();  continue; }

				if( !iStream.SetPos( pos, len ) ) { sleeper.Sleep();  continue; }

				sleeper.Init();
				for( int i = 0; i < fieldCount; i++ )
					bFields[i].readValue(iStream);
				break;
			}
		} catch( IOException e )  {  throw  ExceptionFactory.createBindException( 10108001, getName(), e.getMessage() );  }
	}


	public void WriteToOutputStream( byte[] data, int offset, int length )
	throws IOException
	{
		oStream.write( data, offset, length );
		oStream.flush();
	}

	public void first()
	{
		currentRowIndex = 0;
	}


	public final boolean EOF()
	{
		// Example: cursor 3 with 3 records and not complete sleeps until a fourth record arrives
		// (false) or completion (3 >= rowCount); a thread fault seen first returns true.
		if( !isComplete )
		{
			if( currentRowIndex < recordsAdded )  return false;
			Sleeper sleeper = new Sleeper();

			do
			{
				sleeper.Sleep();
				if( currentRowIndex < recordsAdded )  return false;
				if( isComplete )  return ( currentRowIndex >= rowCount );
			} while( !threadFault );

			return true;
		}
		else  return ( currentRowIndex >= rowCount );
	}


	public boolean next()
	throws OZBindException
	{
		BasicField[] bFields = meta.GetDataFields();
		if( EOF() || bFields == null )  return false;

		readCurrentRow();
		// The cursor ends one past the row whose values are now in the fields.
		++currentRowIndex;
		return true;
	}


	public boolean IsContainData()
	{
		Sleeper sleeper = new Sleeper();
		while( !isComplete && !isContainData )  sleeper.Sleep();
		return isContainData;
	}
}
