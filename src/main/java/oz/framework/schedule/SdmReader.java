/*
 * Reads a binary schedule data file while holding an OZSemaphore for the file name, and returns
 * the IN parameters of its first data set, each paired with a value stored at the end of the file.
 * The stream is walked strictly in order: header, data-set count, each data set's descriptor with
 * its IN and OUT columns and hash entries, a primary flag, blocks of int pairs, then one optional
 * string per IN column. Every field must be read, even when it is discarded, because only reading
 * moves the stream on to the values.
 */
package oz.framework.schedule;

import com.ralreto.util.OZSemaphore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.VersionInfo;
import oz.framework.cp.io.OZDataInputStream;

public class SdmReader {

	/**
	 * The lock is released and the stream closed on every path, and read failures surface as
	 * ScheduledDataException carrying the IOException's message.
	 */
	public synchronized Parameter[] readParameters(String scheduleHome, String fileName) throws ScheduledDataException {

		// With the leading slash normalized, "a.sdm" and "/a.sdm" give the same semaphore key and
		// the same path under scheduleHome.
		if (!fileName.startsWith("/")) {
			fileName = "/" + fileName;
		}

		OZSemaphore lock = OZSemaphore.getInstance(fileName);
		lock.acquire();

		String absolutePath = scheduleHome + fileName;
		OZDataInputStream in = null;
		try {
			Vector inCols = new Vector();
			Vector outCols = null;
			Vector inparam2 = null;

			in = new OZDataInputStream(new BufferedInputStream(new FileInputStream(absolutePath)));
			readHeader(in);

			int dataSize = in.readInt();
			int[] fieldSize = new int[dataSize];
			int[] hashSize = new int[dataSize];

			in.readUTF2(); // name
			in.readUTF2(); // interfaceClassName
			in.readUTF2(); // authClassname

			// IN Parameters
			int inCount = in.readInt();
			String inType = "";
			int index = 0;
			for ( int i = 0; i < inCount; i++ ) {
				// A size of 2 means the column record ends with a type string; any other size has
				// none.
				int size = in.readInt();

				index = in.readInt(); // index
				inCols.add(in.readUTF2()); // col name
				in.readBoolean(); // single/multi

				if (size == 2) {
					inType = in.readUTF2(); // Type
				}
			}

			// OUT Parameters
			inCount = in.readInt();
			for ( int i = 0; i < inCount; i++ ) {
				int size = in.readInt();
				index = in.readInt(); // index
				// OUT column names are read and skipped, so the result holds IN
				// parameters only.
				in.readUTF2(); // col name
				in.readBoolean(); // single/multi

				if (size == 2) {
					inType = in.readUTF2(); // Type
				}
			}

			// Index 0 is written unconditionally, so dataSize must be at least 1. hashSize keeps
			// only the last value read in this loop, and stays 0 when there are no hash entries.
			fieldSize[0] = in.readInt();
			for ( int i = 0; i < fieldSize[0]; i++ ) {
				in.readInt();
				hashSize[0] = in.readInt();
				in.readUTF2(); // hash value
			}

			// secondary ~ ...
			for ( int i = 1; i < dataSize; i++ ) {
				in.readUTF2(); // name
				in.readUTF2(); // interface (class name)
				in.readUTF2(); // authorization (class name)
				inCount = in.readInt();
				for ( int j = 0; j < inCount; j++ ) {
					int size = in.readInt();
					index = in.readInt(); // index
					in.readUTF2(); // col name
					in.readBoolean(); // single/multi

					if (size == 2) {
						inType = in.readUTF2(); // Type
					}
				}

				// OUT Parameters
				inCount = in.readInt();
				for ( int j = 0; j < inCount; j++ ) {
					int size = in.readInt();
					index = in.readInt(); // index
					in.readUTF2(); // col name
					in.readBoolean(); // single/multi

					if (size == 2) {
						inType = in.readUTF2(); // Type
					}
				}

				fieldSize[i] = in.readInt();
				for ( int j = 0; j < fieldSize[i]; j++ ) {
					in.readInt();
					hashSize[i] = in.readInt();
					in.readUTF2(); // hash value
				}
			}
			in.readInt(); // hasPrimary
			// skipBlocks reads hashSize[i] times fieldSize[i] int pairs for each data set; for
			// example, fieldSize 3 and hashSize 4 consume 24 ints.
			skipBlocks(in, dataSize, fieldSize, hashSize);

			Parameter[] out = new Parameter[inCols.size()];
			for ( int i = 0; i < out.length; i++ ) {
				String key = (String) inCols.elementAt(i);
				String value = "";
				// A true flag marks an absent value, which becomes the empty string; false means a
				// UTF string follows.
				if (!in.readBoolean()) value = in.readUTF2();

				out[i] = new Parameter(key, value);
			}
			return out;
		} catch (IOException ioe) {
			throw new ScheduledDataException(15001003, ioe.getMessage());
		} finally {
			lock.release();
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore.
				}
			}
		}
	}

	private void readHeader(OZDataInputStream in) throws IOException, ScheduledDataException {
		in.readUTF2();
		// Any stream version other than VersionInfo.STREAMING is rejected before the rest of the
		// layout is interpreted.
		if (in.readInt() != VersionInfo.STREAMING) throw new ScheduledDataException(15001003, "unknown SDM file format.");

		in.readUTF2();
		in.readInt();
	}

	private void skipBlocks(OZDataInputStream in, int dataSize, int[] fieldSize, int[] hashSize) throws IOException {
		for ( int i = 0; i < dataSize; i++ ) {
			for ( int j = 0; j < hashSize[i]; j++ ) {
				for ( int k = 0; k < fieldSize[i]; k++ ) {
					in.readInt();
					in.readInt();
				}
			}
		}
	}

}
