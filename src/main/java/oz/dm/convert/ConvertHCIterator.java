/*
 * Runs the same level-by-level cursor as ConvertBCIterator, but over HCSetList data and split into
 * two passes. ProcessRecordInfo gives each current record a length and offset through
 * SetDummyRecordInfo, and ProcessBody writes the same records' bytes to a DataOutputStream,
 * visiting levels in the same order so offsets line up with the bytes. Both passes start at
 * startIndex and use skipCount to map frame positions to data-set indexes. next advances rowNo and
 * the frame positions odometer-style and decides where the next pass starts.
 */
package oz.dm.convert;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCSetList;
import oz.dm.util.OZLinkedList;

public class ConvertHCIterator {
	private int[]		rowNo;
	/**
	 * Per level, the placeholder frames passed so far, subtracted from the frame position to get
	 * the data-set index.
	 */
	int[] skipCount = null;
	private Vector		setLists;
	private OZLinkedList	frames;
	private int startIndex;
	
	public ConvertHCIterator(Vector setLists) throws IOException {

	    this.frames = new OZLinkedList();
	    if (frames == null)
	        throw new IOException("out of memory");
        this.setLists = setLists;
        
		skipCount = new int[this.setLists.size()];
		if (skipCount == null)
			throw new IOException("out of memory");
		
		for(int ii=0; ii<skipCount.length; ii++)
			skipCount[ii] = 0;
		rowNo = new int[this.setLists.size()];
		if (rowNo == null)
			throw new IOException("out of memory");

		buildFrames();
	}

	/**
	 * Same layout as ConvertBCIterator: level 0 uses only its first data set, each row above gets
	 * one child data set, and an empty parent set gets a single -1 placeholder.
	 */
	private void buildFrames() throws IOException {
		HCSetList setList;
		HCAbstractDataSet dataSet;
		OZDataSetGrpFrame grpFrame = new OZDataSetGrpFrame();
		if (grpFrame == null)
			throw new IOException("out of memory");

		OZDataSetFrame setFrame = null;

		setList = (HCSetList)setLists.elementAt(0);
		dataSet = setList.GetDataSet(0);			
		setFrame = new OZDataSetFrame(dataSet.getRowCount());
		if (grpFrame == null)
			throw new IOException("out of memory");
		grpFrame.Add(setFrame);
		frames.add(grpFrame);

		// Other Set Groups
		for(int ii=1; ii<setLists.size(); ii++) {
			setList = (HCSetList)setLists.elementAt(ii);

			OZDataSetGrpFrame currFrame = new OZDataSetGrpFrame();
			
			int index = 0;
			OZDataSetGrpFrame prevFrame = (OZDataSetGrpFrame)frames.get(ii-1);
			for(int jj=0; jj<prevFrame.GetSize(); jj++) {
				OZDataSetFrame frame = prevFrame.GetAt(jj);
				int rowCount = frame.GetRowCount();
				if (rowCount == 0 || rowCount == -1) {
					currFrame.Add(new OZDataSetFrame(-1));
					continue;
				}

				// Child data sets are taken in order with one running index per level.
				for(int kk=0; kk<rowCount; kk++) {
					dataSet = setList.GetDataSet(index++);
					currFrame.Add(new OZDataSetFrame(dataSet.getRowCount()));
				}
			}

			frames.add(currFrame);
		}
	}

	/**
	 * Returns the offset past the current records; the stream argument is not written to in this
	 * pass.
	 */
	public int ProcessRecordInfo(DataOutputStream dos, int offset) throws IOException {
	    HCAbstractDataSet dataSet;
	    int length;

	    for(int i=this.startIndex; i < setLists.size() && i != -1 ; i++) {
			// a set group without rows is skipped
			if (rowNo[i] == -1) {
				skipCount[i]++;
				continue;
			}

	        HCSetList setList = (HCSetList)setLists.elementAt(i);
	        if (setList.GetDataSetCount() > 0) {
		        // For example, at frame position 4 after one placeholder, data set 3 is used.
		        dataSet = setList.GetDataSet(getFrame(i).GetCurrentPos()-skipCount[i]);
		        // Real data sets with zero rows keep rowNo 0 here (next marks only placeholders
		        // with -1), so this check is what skips them.
		        if (dataSet.getRowCount() > 0) {
		            length = dataSet.GetRecordLength(rowNo[i]);
		            dataSet.SetDummyRecordInfo(length, offset);
		            offset += length;
		        }
	        }
	    }
	    return offset;
	}

	/**
	 * Writes bytes in the same level order and with the same row choice as ProcessRecordInfo, so
	 * its output matches the offsets assigned there.
	 */
	public void ProcessBody(DataOutputStream dos) throws IOException {
	    HCAbstractDataSet dataSet;
	    byte[] data = null;

	    for(int i=this.startIndex; i < setLists.size() && i != -1; i++) {
			// a set group without rows is skipped
			if (rowNo[i] == -1) {
				skipCount[i]++;
				continue;
			}

	        HCSetList setList = (HCSetList)setLists.elementAt(i);
	        if (setList.GetDataSetCount() > 0) {
		        dataSet = setList.GetDataSet(getFrame(i).GetCurrentPos()-skipCount[i]);
		        if (dataSet.getRowCount() > 0) {
		            data = dataSet.GetRecordData(rowNo[i]);
		            dos.write(data, 0, data.length);
		        }
	        }
	    }
	}

	/**
	 * Returns false after the carry passes level 0; unlike ConvertBCIterator, only a placeholder
	 * set (row count -1) gets rowNo -1.
	 */
	public boolean next(int index) throws IOException {
	    if (index < 0)
	        return false;

	    if (rowNo[index]++ >= (getFrame(index).GetCurrentSet().GetRowCount()-1)) {
	        getFrame(index).SetNextSet();
			if (getFrame(index).GetCurrentSet().GetRowCount() == -1)
				rowNo[index] = -1;
			else
				rowNo[index] = 0;
	        index--;
	        return next(index);
	    } else {
	        startIndex = index;
	        return true;
	    }
	}

	private OZDataSetGrpFrame getFrame(int index) throws IOException {
	    if (frames.size() < index || index < 0)
	        throw new IOException("boundary error");

	    return (OZDataSetGrpFrame)frames.get(index);
	}

	public void Add(OZDataSetGrpFrame grp) {
	    frames.addLast(grp);
	}
	
	/**
	 * Any exception ends printing quietly, leaving partial output.
	 */
	public void PrintInfo(PrintStream ps) {
	    try {
	        ps.println();
	        ps.println("<< Convert Iterator Info >>");

			ps.println("start data set grp : " + startIndex);

			HCSetList setList;
			for(int i=0; i<setLists.size(); i++) {
			    setList = (HCSetList)setLists.elementAt(i);
			}

			ps.print("max row array : (");
			for(int i=0; i<frames.size(); i++) {
			    OZDataSetFrame frame = getFrame(i).GetCurrentSet();
			    ps.print(frame.GetRowCount() + ",");
			}

			ps.println(")");

			ps.println("----------------------------------------------------------");

			ps.print("row no array : (");
			for(int i=0; i<frames.size(); i++) {
			    ps.print(rowNo[i] + ",");
			}

			ps.println(")");

			ps.println();
		} catch (Exception e) {
		}
	}
}
