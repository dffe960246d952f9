/*
 * Holds an ordered list of data sets under one group name, together with a metadata set, a
 * protocol name, a master set name, a binding state and an alias ID. Serialization runs through
 * the list in order and hands each data set its share of the work. CreateTmpl passes each set a
 * running offset. WriteHeader writes the group fields and then each set's header, and WriteRecords
 * writes each set's records. Fault and exception state is pushed down to the sets in the list,
 * while subclasses supply iteration, lookup, copying and counting.
 */
package oz.dm.hc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.util.OZLinkedList;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;

public abstract class HCSetList
{	
	/**
	 * Values stored by SetState; a new list starts as EMPTY.
	 */
	public static final int EMPTY = 0;
	public static final int START = 1;
	public static final int END = 2;

	protected Vector dataSetList = new Vector();
	protected String dataSetName;
	protected boolean doSign;
	protected String protocolName;
	protected int bindingState = EMPTY;
	protected String masterSetName = "";
		
	/**
	 * Number pool drawn on by GetAvailableNo; only the named constructor creates the queue.
	 */
	private OZLinkedList freeNumbers = null;
	private int nextNumber = 0;
	
	protected HCMetaSet meta = null;
	protected int setListIndex = -1;
	protected int aliasID;

	protected boolean threadFault = false;
	protected OZCPExceptionMessage exm = null;
	
	/**
	 * Leaves meta and freeNumbers null, so WriteHeader needs SetMetaSet and GetAvailableNo needs
	 * the queue before use.
	 */
	public HCSetList()
	{
	}
	
	public HCSetList(String dataSetName)
	{
		this.dataSetName = dataSetName;
		doSign = false;
		meta = new HCMetaSet();
		freeNumbers = new OZLinkedList();
	}
	
	/**
	 * A queued free number is taken from the head and reused first; with an empty queue the
	 * counter is returned and then advanced, so successive calls give 0, 1, 2.
	 */
	public int GetAvailableNo()
	{
		int tnum=0;
		if(freeNumbers.size()>0) {
			tnum = ((Integer)freeNumbers.get(0)).intValue();
			freeNumbers.remove(0);
		} else {
			tnum = nextNumber++;
		}
		return tnum;
	}
	
	public void add(HCAbstractDataSet ds)
	{
		dataSetList.addElement(ds);
	}

	public void setSign(boolean doSign)
	{
		this.doSign = doSign;
	}
	
	public void setProtocolName(String pn)
	{
		protocolName = pn;
	}

	public String getDataSetName()
	{
		return dataSetName;
	}
	
	int getListSize()
	{
		return dataSetList.size();
	}
		
	public void SetDataSet(HCAbstractDataSet ds, int index)
	{
		dataSetList.setElementAt(ds, index);
	}
	
	public void SetMetaSet(HCMetaSet ms)
	{
		this.meta = ms;	
	}
	
	public HCMetaSet GetMetaSet()
	{
		return this.meta;	
	}
	
	/**
	 * Each set gets the starting offset plus the bytes written so far. With offset 100, a first
	 * set writing 40 bytes makes the second start at 140, and the sum is returned.
	 */
	public int CreateTmpl(DataOutputStream dos, int offset) throws IOException
	{
		int size=0;
		
		for(int i=0; i<dataSetList.size(); i++) {
			size += ((HCAbstractDataSet)dataSetList.elementAt(i)).CreateTmpl(dos,offset+size);
		}
		return size;
	}	

	/**
	 * The field order is group name, protocol, master name, meta, set count, then each set header,
	 * and a reader has to follow the same order.
	 */
	public void WriteHeader(OZDataOutputStream dos) throws IOException 
	{
		dos.writeUTF2(dataSetName);
		if( protocolName != null ) {
			dos.writeUTF2(protocolName);
		} else {
			// With no protocol name set, the name "ByteArraySet" is written.
			dos.writeUTF2("ByteArraySet");
		}
	
		// A null master name goes out as an empty string, so the field is always present.
		if( masterSetName == null ) {
			dos.writeUTF2("");
		} else {
			dos.writeUTF2(masterSetName);
		}
		
		meta.Write(dos);
		dos.writeInt(dataSetList.size());
		for(int i=0; i<dataSetList.size(); i++) {
			((HCAbstractDataSet)dataSetList.elementAt(i)).WriteHeader(dos);
		}
	}
	
	public void WriteRecords(DataOutputStream dos) throws IOException 
	{
		for(int i=0; i<dataSetList.size(); i++) {
			((HCAbstractDataSet)dataSetList.elementAt(i)).WriteRecords(dos);
		}
	}

	public String GetMasterSetName()
	{		
		return this.masterSetName;
	}		
	
	public void SetMasterSetName(String masterSetName)
	{		
		this.masterSetName = masterSetName;
	}		
	
	/**
	 * An index at or past the end appends. With size 2, Set(5, ds) puts ds at index 2. Otherwise
	 * the new set is inserted and later entries shift up, unlike SetDataSet, which replaces in
	 * place.
	 */
	public void Set(int index, HCAbstractDataSet ds)
	{
		if (dataSetList.size() <= index)
			dataSetList.addElement(ds);
		else
			dataSetList.insertElementAt(ds, index);
	}

	/**
	 * Only sets already in the list get the flag; sets added later do not.
	 */
	public void SetThreadFault()
	{		
		threadFault = true;
		for(int i=0; i<dataSetList.size(); i++) {
			((HCAbstractDataSet)dataSetList.elementAt(i)).SetThreadFault(true);
		}
	}
	
	/**
	 * As with the thread fault, only sets present now receive the message.
	 */
	public void SetCPException(OZCPExceptionMessage exm)
	{
		this.exm = exm;
		for(int i=0; i<dataSetList.size(); i++) {
			((HCAbstractDataSet)dataSetList.elementAt(i)).SetCPException(exm);
		}
	}
	
	public OZCPExceptionMessage GetCPException()
	{
		return exm;
	}
	
	public void SetState(int state)
	{
		this.bindingState = state;
	}

	public int GetAliasID()
	{
		return aliasID;
	}
	
	public void SetAliasID(int id)
	{
		this.aliasID = id;
	}
	
	public abstract void init();
	public abstract boolean next();
	public abstract HCAbstractDataSet GetDataSet(int index);
	public abstract HCSetList CopyFrame();
	public abstract int GetType();
	public abstract int GetDataSetCount() throws IOException; 
	public abstract HCAbstractDataSet[] getDataSets() throws IOException;
	
	abstract void PrintInfo(PrintStream out) throws OZBindException;	
	
	public void PrintAssignID(PrintStream out)
	{
		out.println("\n");
		out.println("Set Group Name: " + dataSetName);
		out.println("ID: " + aliasID);
	}
}
