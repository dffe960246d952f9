package oz.dm;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/** Row limit that a client asks for one data set: set name, then the row count (0: no limit). */
public class MaxRowsOfSet {

	/**
	 * An unset object means an empty set name with 0 rows, which is no limit.
	 */
	private String setName = "";
	private int maxRow = 0;

	public MaxRowsOfSet() {
	}

	public MaxRowsOfSet(int maxRow, String setName) {
		this.maxRow = maxRow;
		this.setName = setName;
	}

	public String GetSetName() {
		return setName;
	}

	public void SetSetName(String setName) {
		this.setName = setName;
	}

	public int GetMaxRow() {
		return maxRow;
	}

	public void SetMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	/**
	 * Set name first, then row count, the same order Write uses; changing one side breaks the
	 * other.
	 */
	public void Read(OZDataInputStream is) throws IOException {
		setName = is.readUTF2();
		maxRow = is.readInt();
	}

	public void Write(OZDataOutputStream os) throws IOException {
		os.writeUTF2(setName);
		os.writeInt(maxRow);
	}
}
