/*
 * Serves a set list whose data sets are appended by a separate binding thread, so its accessors
 * wait instead of failing. Each wait polls with a Sleeper until bindingState equals 2, or until
 * the chosen data set reports GetIsSet, and gives up with null or an IOException once threadFault
 * is set. init and next move setListIndex for iteration, and PrintInfo walks that iteration to
 * dump each set. ReadHeader fills the names and the meta from the stream.
 */
package oz.dm.hc;

import java.io.IOException;
import java.io.PrintStream;

import oz.dm.OZBindException;
import oz.dm.Sleeper;
import oz.framework.cp.io.OZDataInputStream;

public final class HCRTSetList extends HCSetList
{
	private int protocolType;
	public static final int REALTIME_SET_LIST = 16;

	public HCRTSetList()
	{
	}

	public HCRTSetList( String name )
	{
		super(name);
	}

	/**
	 * The copy shares the same meta object and starts with no data sets.
	 */
	public HCSetList CopyFrame()
	{
		HCSetList newsl = new HCRTSetList();
		newsl.dataSetName  = dataSetName;
		newsl.doSign       = doSign;
		newsl.protocolName = protocolName;
		newsl.meta         = meta;
		return  newsl;
	}


	public int GetType()
	{
		return REALTIME_SET_LIST;
	}


	public void ReadHeader( OZDataInputStream dis )
	throws IOException
	{
		dataSetName   = dis.readUTF2();
		protocolName  = dis.readUTF2();

		masterSetName = dis.readUTF2();
		meta.Read( dis, protocolName );

		if( protocolName.equals( "ByteArraySet" ) )
			protocolType = 1;
		else
			protocolType = 2;

		// A trailing int of the header is read and discarded so the stream is left after it.
		dis.readInt();
	}

	public HCAbstractDataSet[] getDataSets()
	throws IOException
	{
		Sleeper sleeper = new Sleeper();
		while( true )
		{
			if( threadFault )  throw new IOException( exm.getMessage() );
			if( bindingState == 2 )
			{
				// Returns a snapshot array, so sets added later are not reflected in it.
				HCAbstractDataSet[] array = new HCAbstractDataSet[dataSetList.size()];
				if( array == null ) throw new IOException("out of memory");
				dataSetList.copyInto(array);
				return array;
			}
			else  sleeper.Sleep();
		}
	}


	public HCAbstractDataSet GetDataSetWithoutCheck( int index )
	{
		// index + 1 > size is the same test as index >= size.
		if( index < 0 ||  index + 1 > dataSetList.size() )	return null;
		return (HCAbstractDataSet)dataSetList.elementAt(index);
	}


	public HCAbstractDataSet GetDataSet( int index )
	{
		if( index < 0 )
			return null;

		if( this.getListSize() > index )
		{
			HCAbstractDataSet ds = (HCAbstractDataSet)dataSetList.elementAt(index);

			Sleeper sleeper = new Sleeper();
			while( ds.GetIsSet() == false )
			{
				if( threadFault )  return null;
				sleeper.Sleep();
			}

			return ds;
		}
		else
		{
			// The index is not loaded yet: poll until it appears or binding finishes; the final
			// check catches a set added between the last poll and bindingState reaching 2, and
			// that set is returned without waiting for GetIsSet.
			Sleeper sleeper = new Sleeper();
			do
			{
				sleeper.Sleep();
				if( threadFault )  return null;
				if( this.getListSize() > index )
				{
					HCAbstractDataSet ds = (HCAbstractDataSet)dataSetList.elementAt(index);

					Sleeper s = new Sleeper();
					while( ds.GetIsSet() == false )
						s.Sleep();

					return ds;
				}
			} while( bindingState != 2 );

			if( this.getListSize() > index )
			{
				return (HCAbstractDataSet)dataSetList.elementAt(index);
			}
		}
		return null;
	}


	private synchronized boolean isIndexPastLoaded( int index )
	{
		int dslistSize = this.getListSize();
		// Example: with binding done and 3 sets, index 3 gives false because 3 > 3 fails, so next
		// reports one extra position; PrintInfo then gets null from GetDataSet(3) and stops.
		if( bindingState == 2 && index > dslistSize ) return true;
		return false;
	}


	public int GetDataSetCount()
	throws IOException
	{
		Sleeper sleeper = new Sleeper();
		while( true )
		{
			if( threadFault )  throw new IOException( exm.getMessage() );
			if( bindingState == 2 )  return dataSetList.size();
			sleeper.Sleep();
		}
	}


	public void init()
	{
		setListIndex = -1;
	}

	public boolean next()
	{
		++setListIndex;
		// A bindingState of 0 ends the iteration at once.
		if( bindingState == 0 ) return false;
		if( isIndexPastLoaded(setListIndex) ) return false;
		return true;
	}


	public void PrintInfo( PrintStream stream )
	throws OZBindException
	{
		init();
		// index starts aligned with setListIndex after init, since the first next call moves
		// setListIndex from -1 to 0.
		for( int index = 0; next(); )
		{
			HCAbstractDataSet set = GetDataSet(index++);
			if( set == null ) break;

			stream.println("**************************************************************************");
			stream.print("  ");
			stream.print(this.dataSetName);
			stream.print(" ");
			stream.print(index - 1);
			stream.print("  [Total Row Count : ");
			stream.print(set.getRowCount());
			stream.print("] [Signed : ");
			stream.print(this.doSign);
			stream.print("] [Protocol : ");
			stream.print(this.protocolName);
			stream.println("]");
			stream.println("**************************************************************************");
			set.PrintInfo(stream);
		}
	}
}
