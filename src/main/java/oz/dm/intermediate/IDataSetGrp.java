/*
 * Groups data sets that share one name, protocol, master set name and field metadata, and moves
 * them through header and record streams. ReadHeader rebuilds the group from a stream, creating
 * one set per stored count through IDataSetFactory. WriteHeader and WriteCacheHeader emit the same
 * layout: name, protocol, master name, metadata, set count, then each set's header. Record reading
 * and writing walk the sets in insertion order, so headers must be read first for the sets to
 * exist. A running counter hands out IDs offset from a base group ID.
 */
package oz.dm.intermediate;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class IDataSetGrp {
	//name
	private String dataSetName = null; 
	//protocol
	private String protocolName = null;
	//mastersetname
	private String masterSetName = "";
	//metaset
	private IMetaSet metaSet = null;
	//dosign
	private boolean doSign;
	//hidden
	private boolean hidden;
	//datasets
	private Vector dataSets = null;
	
	//increase for the set within data set group
	private int setGrpID;
	/**
	 * Added to setGrpID in GetSetIDIndex; ResetSetID puts it back to 0.
	 */
	private int setIdCounter;//initial will be 0
	
	// the row size of source data for realtime shadow 
	public int rowCountForRealtimeShadow = -1;
	
	//public interface
	public IDataSetGrp(){
		dataSets = new Vector();
		metaSet = new IMetaSet();
	}
	
	public IDataSetGrp(String setName){
		dataSets = new Vector();
		metaSet = new IMetaSet();
		// A null name throws NullPointerException here, whereas SetDataSetName stores null as
		// given.
		dataSetName = new String(setName);
	}
	
	public int GetSetIDIndex(){
		// Post-increment: with setGrpID 100 successive calls return 100, 101, 102, until
		// ResetSetID restarts the sequence at 100.
		return setGrpID + (setIdCounter++);
	}
	
	public void ResetSetID(){
		setIdCounter = 0;
	}
	
	public void SetSetGrpID(int setID){
		setGrpID = setID;
	}
	
	public int GetSetGrpID(){
		return setGrpID;
	}
	
	public String GetDataSetName(){
		return dataSetName;
	}
	
	public void SetDataSetName(String setName){
		dataSetName = setName;
	}
	
	public String GetProtocolName(){
		return protocolName;
	}
	
	public void SetProtocolName(String proName){
		protocolName = proName;
	}
	
	public String GetMasterSetName(){
		return masterSetName;
	}
	
	public void SetMasterSetName(String master){
		masterSetName = master;
	}
	
	public void SetMetaSet(IMetaSet metaset){
		metaSet = metaset;
	}
	
	public void AddDataSet(IDataSet set){
		dataSets.addElement(set);
	}
	
	public IDataSet GetDataSet(int index){
		return (IDataSet)(dataSets.elementAt(index));
	}
	
	public int GetDataSetSize(){
		return dataSets.size();
	}
	
	public IMetaSet GetMetaSet(){
		return metaSet;
	}
	
	public void SetDoSign(boolean sign){
		doSign = sign;
	}
	
	public boolean GetDoSign(){
		return doSign;
	}
	
	public void SetHidden(boolean ishidden){
		hidden = ishidden;
	}
	
	public boolean GetHidden(){
		return hidden;
	}
	
	public void ReadRecords(OZDataInputStream is)throws IOException{
		IDataSet dataSet;
		for(int i = 0; i < dataSets.size(); i++){
			dataSet = (IDataSet)(dataSets.elementAt(i));
			dataSet.ReadRecords(is);
		}
	}
	
	public int ReadRecords(OZDataInputStream is, int startPos)throws IOException{
		IDataSet dataSet;
		int offSet = startPos;
		for(int i = 0; i < dataSets.size(); i++){
			dataSet = (IDataSet)(dataSets.elementAt(i));
			dataSet.ReadRecords(is, offSet);
			// Each set's records are placed after the previous set's raw bytes; e.g. startPos 0
			// with sets of 40 and 60 bytes passes offsets 0 and 40 and returns 100, the end offset
			// rather than the count of bytes read.
			offSet += dataSet.GetRawDataSize();
		}
		return offSet;
	}
	
	//public interface
	public void ReadHeader(OZDataInputStream is)throws IOException{
		//name
		dataSetName = is.readUTF2(); 
		// protocol
		protocolName = is.readUTF2();
		// master set
		masterSetName = is.readUTF2();
		//metaset
		metaSet.Read(is);
		//set types
		int setType;
		// set type: 1 for byte array sets, 2 for row data sets
		if(protocolName.equals("ByteArraySet")){
			// Only the exact protocol string ByteArraySet leads here; any other protocol gets type
			// 2 sets.
			setType = 1;
		}
		else{
			setType = 2;
		}
		int setsize;
		IDataSet dataSet;
		//datasets size in datasetgrp
		setsize = is.readInt();
		// an empty shadow cache file still gets one (byte array) set
		if (setsize==0){
		    // No header is read for this set, since a count of 0 means none was written; the
		    // following bytes belong to whatever comes after the group.
		    dataSet = IDataSetFactory.GetInstance(1); 
		    dataSets.addElement(dataSet);
		}
		
		for(int i = 0; i < setsize; i++){
		    //create instance
		    dataSet = IDataSetFactory.GetInstance(setType);
		    // Each set reads its header directly after the previous one, so this order must match
		    // the order WriteHeader used.
		    dataSet.ReadHeader(is);  
		    //add dataSet to grp
		    dataSets.addElement(dataSet);
		}
	}
	
	//public interface
	public void WriteRecords(OZDataOutputStream os)throws IOException{
		IDataSet dataSet;
		for(int i = 0; i < dataSets.size(); i++){
			dataSet = (IDataSet)(dataSets.elementAt(i));
			// Every set gets mode value 1 here, while the single-set overload below passes 2; the
			// value goes unchanged to IDataSet.WriteRecords.
			dataSet.WriteRecords(os, 1);
		}		
	}
	
	public void WriteRecords(OZDataOutputStream os, int dataSetIndex)throws IOException{
		IDataSet dataSet;
		dataSet = (IDataSet)(dataSets.elementAt(dataSetIndex));
		dataSet.WriteRecords(os, 2);
	}

	//public interface
	public void WriteHeader(OZDataOutputStream os)throws IOException{
		os.writeUTF2(dataSetName);
		os.writeUTF2(protocolName);
		os.writeUTF2(masterSetName);
		metaSet.Write(os);
		//datasets in dataSet Grp
		os.writeInt(dataSets.size());
		IDataSet dataSet;
		for(int i = 0; i < dataSets.size(); i++){
			dataSet = (IDataSet)(dataSets.elementAt(i));
			dataSet.WriteHeader(os);
		}
	}
	
	//dump header to a DMOutputStream for caching
	public void WriteCacheHeader(DMOutputStream os)throws IOException{
		os.writeUTF2(dataSetName);
		os.writeUTF2(protocolName);
		os.writeUTF2(masterSetName);
		// Same layout as WriteHeader, but the metadata and each set use their cache writers on a
		// DMOutputStream.
		metaSet.WriteCache(os);
		//datasets in dataSet Grp
		os.writeInt(dataSets.size());
		IDataSet dataSet;
		for(int i = 0; i < dataSets.size(); i++){
			dataSet = (IDataSet)(dataSets.elementAt(i));
			dataSet.WriteCacheHeader(os);
		}
	}
	
	//public interface
	public void WriteHeader(OZDataOutputStream os, int dataSetIndex)throws IOException{
		os.writeUTF2(dataSetName);
		os.writeUTF2(protocolName);
		os.writeUTF2(masterSetName);
		metaSet.Write(os);
		// only one set is written
		os.writeInt(1);
		GetDataSet(dataSetIndex).WriteHeader(os);
	}
	
	public void WriteData(OZDataOutputStream os, DMOutputStream dos, int dataSetIndex)throws IOException{
		// The index is checked only by Vector.elementAt, which throws
		// ArrayIndexOutOfBoundsException when it is out of range.
		GetDataSet(dataSetIndex).WriteData(os, dos);
	}
	
	//public interface
	public void PrintInfo(PrintStream os){
		os.println("\n");
		os.println("<< Data Set Grp Info >>"); 
		os.println("data set name : " + dataSetName);
		os.println("protocol name : " + protocolName);
		os.println("master set name: " + masterSetName);
		os.println("do sign : " + doSign);
		//print all dataset in dataGrp
		metaSet.PrintInfo(os);
		for(int i = 0; i < dataSets.size(); i++){
			IDataSet dataSet = (IDataSet)(dataSets.elementAt(i));
			os.println("data set no: " + i);
			dataSet.PrintInfo(os);
		}
		
		os.println("\n");
	}
	
	//public interface
	public String ToString(){
		// Builds an HTML-style summary with <BR> separators that covers the name, protocol and
		// sign flag; the master set name, metadata and individual sets are not included.
		String info = new String();
		info = info.concat("<< Data Set Grp Info>><BR>");
		info = info.concat("data set name: " + dataSetName + "<BR>");
		info = info.concat("protocol name: " + protocolName + "<BR>");
		info = info.concat("do sign: " + (doSign ? "TRUE" : "FALSE") + "<BR>");
		for(int i = 0; i < dataSets.size(); i++){
			IDataSet dataSet = (IDataSet)(dataSets.elementAt(i));
		}
		
		info = info.concat("<BR>");
		return info;
	}
}
