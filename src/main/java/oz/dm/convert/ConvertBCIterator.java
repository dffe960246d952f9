/*
 * Walks nested set lists as a parent–child hierarchy and copies one record per level at a time
 * into a byte buffer, storing each record's length and offset in the matching IDataSetGrp.
 * buildFrames lays out, level by level, one frame per data set: the level below gets one child
 * data set for each row of the level above, plus a -1 placeholder for each parent set without
 * rows. A caller alternates Process, which emits the current row of every level from startIndex
 * downward, with next, which advances the deepest level and carries into parents like an odometer.
 * rowNo, skipCount, startIndex and the frames' current positions make up the shared cursor, and
 * GetBytes returns the accumulated buffer.
 */
package oz.dm.convert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Vector;

import oz.dm.binded.BCDataSet;
import oz.dm.binded.BCSetList;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;

public final class ConvertBCIterator {
    /**
     * Current row inside each level's current data set, or -1 while that set has no rows.
     */
    private int[]       rowNo;
    private Vector      setLists;
    private Vector      dataSetGrps;
    private LinkedList  frames;
    private int         totalSize;
    /**
     * Shallowest level changed by the last next call; Process starts here because the records of
     * the levels above were already written.
     */
    private int         startIndex;

    private ByteArrayOutputStream  buffer = null;
	/**
	 * Per level, the number of -1 placeholder frames passed so far; these frames have no data set,
	 * so subtracting the count turns a frame position into a data-set index.
	 */
	private int[] skipCount = null;

    public ConvertBCIterator(Vector setLists, Vector dataSetGrps) throws IOException {
        frames = new LinkedList();
		if (frames == null)
			throw new IOException("out of memory");
        this.setLists = setLists;
        this.dataSetGrps = dataSetGrps;

		skipCount = new int[this.setLists.size()];
		if (skipCount == null)
			throw new IOException("out of memory");
		
		for(int ii=0; ii<skipCount.length; ii++)
			skipCount[ii] = 0;

        rowNo = new int[setLists.size()];
		if (rowNo == null)
			throw new IOException("out of memory");
        buffer = new ByteArrayOutputStream();
		if (buffer == null)
			throw new IOException("out of memory");

        buildFrames();
    }

    /*
     * For each setList
     *
     *    For each parent's row count
     *       Add row count to array
     *
     */
    private void buildFrames() throws IOException {
        BCSetList setList;
        BCDataSet dataSet;
        OZDataSetGrpFrame grpFrame = new OZDataSetGrpFrame();
		if (grpFrame == null)
			throw new IOException("out of memory");

        OZDataSetFrame setFrame = null;
        int end = -1;
        int start = -1;

        // First Set Group
        setList = (BCSetList)setLists.elementAt(0);
        dataSet = setList.getDataSet(0);
        setFrame = new OZDataSetFrame(dataSet.GetRowCount());
		if (setFrame == null)
			throw new IOException("out of memory");
        grpFrame.Add(setFrame);
        frames.add(grpFrame);

        // Other Set Groups
        for(int j=1; j<setLists.size(); j++) {
            setList = (BCSetList)setLists.elementAt(j);

            OZDataSetGrpFrame currFrame = new OZDataSetGrpFrame();
			if (currFrame == null)
				throw new IOException("out of memory");
            
			start = 0;
            OZDataSetGrpFrame prevFrame = (OZDataSetGrpFrame)frames.get(j-1);
            for(int i=0; i<prevFrame.GetSize(); i++) {
                OZDataSetFrame frame = prevFrame.GetAt(i);
                int rowCount = frame.GetRowCount();
                // An empty set and a placeholder both yield exactly one placeholder, which keeps
                // each child level lined up with its parent's frames.
                if (rowCount == 0 || rowCount == -1) {
                    setFrame = new OZDataSetFrame(-1);
					if (setFrame == null)
						throw new IOException("out of memory");
                    currFrame.Add(setFrame);
                    continue;
                }

                end = setList.GetDataSetCount();
                for(int k=0; k<rowCount; k++) {
                    // Stops taking data sets once this set list runs out, even if the parent has
                    // more rows.
                    if (start >= end)
                        break;

                    dataSet = setList.getDataSet(start++);
                    setFrame = new OZDataSetFrame(dataSet.GetRowCount());
					if (setFrame == null)
						throw new IOException("out of memory");
                    currFrame.Add(setFrame);
                }
            }

            frames.add(currFrame);
        }
    }

    /**
     * Returns the offset after the written records. Example: offset 0 with current records of
     * length 8 and 12 records (8, 0) and (12, 8) and returns 20.
     */
    public int Process(int offset) throws IOException {
		BCDataSet dataSet;
        byte[] data;
        int length;

        for(int i=startIndex; i < setLists.size() && i != -1 ; i++) {
			if (rowNo[i] == -1) {
				// Only a placeholder is counted; a real data set with zero rows also has rowNo -1
				// but still occupies a data-set index.
				if (getFrame(i).GetCurrentSet().GetRowCount() == -1)
					skipCount[i]++;
				continue;
			}			
			
			dataSet = ((BCSetList)setLists.elementAt(i)).getDataSet(getFrame(i).GetCurrentPos()-skipCount[i]);
			length = dataSet.GetRecordLength(rowNo[i]);
			IDataSetGrp grp = (IDataSetGrp)dataSetGrps.elementAt(i);
			IDataSet ds = grp.GetDataSet(getFrame(i).GetCurrentPos()-skipCount[i]);
			ds.SetRecordInfo(length, offset);
			offset += length;

			data = dataSet.GetRecordData(rowNo[i], length);
			if (data != null)
				this.buffer.write(data, 0, data.length);
        }
		return offset;
    }
    /**
     * Returns false once the carry passes level 0, meaning every row is done.
     */
    public boolean next(int index) throws IOException {
        if (index < 0)
            return false;

        // The old rowNo is compared: in a 3-row set, rowNo 1 becomes 2 and returns true; rowNo 2
        // means the set is finished, so the frame moves on and the parent advances.
        if (rowNo[index]++ >= (getFrame(index).GetCurrentSet().GetRowCount()-1)) {
            getFrame(index).SetNextSet();
			// Sets with zero rows and placeholders both start at -1 so Process writes nothing for
			// them.
			if (getFrame(index).GetCurrentSet().GetRowCount() <= 0)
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

    /**
     * Rejects negative indexes with an IOException.
     */
    private OZDataSetGrpFrame getFrame(int index) throws IOException {
        if (frames.size() < index || index < 0)
            throw new IOException("boundary error");
            
        return (OZDataSetGrpFrame)frames.get(index);
    }

    public void Add(OZDataSetGrpFrame grp) {
        frames.addLast(grp);
    }

    /**
     * Closing a ByteArrayOutputStream has no effect, so the buffer stays readable afterwards.
     */
    public byte[] GetBytes() throws IOException {
		buffer.close();
        return buffer.toByteArray();
    }

    /**
     * Any exception stops printing quietly, so output may be partial.
     */
    public void PrintInfo(PrintStream ps) {
        try {
            ps.println();
            ps.println("<< Convert Iterator Info >>");
            
			ps.println("total size : " + totalSize);
			ps.println("start data set grp : " + startIndex);
            
			BCSetList setList;
            for(int i=0; i<setLists.size(); i++) {
                setList = (BCSetList)setLists.elementAt(i);
                ps.println("name : " + setList.getDataSetName() + 
                                ", data set count : " + setList.GetDataSetCount() + 
                                ", " + getFrame(i).GetCurrentPos() + "번째 data set");
            }
            
			ps.print("max row array : (");
            for(int i=0; i<frames.size(); i++) {
                OZDataSetFrame frame = getFrame(i).GetCurrentSet();
                ps.print(frame.GetRowCount() + ",");
            }
    
            ps.println(")");
				
			ps.println("----------------------------------------------------------");
			for(int i=0; i<dataSetGrps.size(); i++) {
				ps.println(((IDataSetGrp)dataSetGrps.elementAt(i)).GetDataSetName());
			}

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
