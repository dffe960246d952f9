package oz.dm.hc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import oz.dm.Address;
import oz.dm.intermediate.IDataModule;
import oz.dm.util.OZLinkedList;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;

/**
 * Client-side (hc format) data module: lists of data sets read back from a server-side
 * data module's stream.
 */
public interface HCDataModule {

	int GetType();

	Address GetAddress();

	void SetBodySize(int s);

	/** Size in bytes of the module as written by write(). */
	int GetSize() throws IOException;

	void SetBindingState(boolean b);

	/**
	 * Added lists are found again by name, by index or by alias id through the getters below.
	 */
	void addList(HCSetList newList);

	Vector GetHCSetListArray();

	HCSetList getSetList(String name);

	HCSetList getSetList(int index);

	HCDataSet[] getDataSets(String name) throws IOException;

	HCSetList GetSetListByAliasID(int id);

	void RemoveInvalidDataSet(String[] args, OZLinkedList nameList);

	void AssignAliasID(boolean force);

	/** Connects the data sets of this module to the raw data that dm writes. */
	void InitBatchReportStream(IDataModule dm) throws IOException;

	/** Connects one data set (list name and row number) to the first data set of dm. */
	void InitBatchApplicationStream(IDataModule dm, String setName, int rowNo) throws IOException;

	/** Makes the module-level streams through which real-time rows arrive. */
	void InitRTReportStream() throws IOException;

	/**
	 * Gives one data set (list name and index) its own real-time streams; returns the offset at
	 * which its data begins.
	 */
	int InitRTApplicationStream(String setName, int rowNo) throws IOException;

	/** Appends bytes that a read agent received to the module's output stream. */
	void WriteToOutputStream(byte[] data, int start, int end) throws IOException;

	/** Marks every list as failed, so readers waiting for rows stop. */
	void SetThreadFault();

	void SetCPException(OZCPExceptionMessage e);

	boolean write(OZDataOutputStream out) throws IOException;

	void CleanUp() throws IOException;

	void PrintInfo(PrintStream ps);
}
