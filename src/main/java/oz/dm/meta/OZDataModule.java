/*
 * Declares what a data module offers to the rest of the framework. It keeps registries of data
 * stores, data sets, actions, transactions and transaction sets, with lookup by name. Its
 * overloads build bind, HC and QD modules from a DBConnectionManager and caller parameters, and it
 * also covers parameter handling and settings for fetching, caching, compression, session and
 * client identity. Components reach it through getDataModule: OZDTDSet.setParent uses it to
 * register with addDataSet, and OZDTDStore uses it to read isDesignTime and getODIFilename.
 */
package oz.dm.meta;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

import oz.dm.OZBindException;
import oz.dm.meta.param.ParameterParserException;
import oz.dm.util.OZLinkedList;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

/**
 * [OZ]
 * OZDataModule を表現するインターフェース [メタデータ抽象層]
 *
 */
public interface OZDataModule extends OZComponent
{
	/**
	 * Read by OZDTDStore.createObject to choose the mode of its OZDTDImplement.
	 */
	public boolean isDesignTime();
	public void addDataStore(OZDataStore store);
	/**
	 * Called by OZDTDSet.setParent before the set registers with its own store.
	 */
	public void addDataSet(OZDataSet ds);
	public void addAction(OZAction action);
	
	/**
	 * The getBCDataModule overloads differ in how caller parameters are passed (a Parameter array
	 * or a Hashtable) and in optional extras: a start row with master parameter lists, names of
	 * updated details, or an OZDataOutputStream; all report binding failures as OZBindException.
	 */
	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, oz.dm.Parameter[] jsParams) throws OZBindException;

	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, java.util.Hashtable jsParams) throws OZBindException;
	/**
	 * Takes the same inputs as the Hashtable form of getBCDataModule but returns an HCDataModule.
	 */
	public oz.dm.hc.HCDataModule getHCDataModule(DBConnectionManager dbcMgr, java.util.Hashtable jsParams) throws OZBindException;

	public OZDataSet getDataSet(String name);
	public OZAction getAction(String name);
	public OZDataStore getDataStore(String name);

	public OZDataSet getParameterSet();
	public oz.dm.intermediate.IDataModule getBindModule();
	public String  getParameterFlag();
	public void setParameterFlag(String s);
	public DBConnectionManager getDBConnMgr();
	public void setDBConnMgr(DBConnectionManager dbcMgr);
	public String getParameterValue(String name);

	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, String rtRef, int starRow, oz.dm.MasterParamList[] pList, oz.dm.Parameter[] jsParams) throws OZBindException;

	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, oz.dm.Parameter[] jsParams, String[] updateedDetails) throws OZBindException;
	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, oz.dm.Parameter[] jsParams, OZDataOutputStream output) throws OZBindException;
	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, java.util.Hashtable jsParams, OZDataOutputStream output) throws OZBindException;
	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, oz.dm.Parameter[] jsParams, String[] updateedDetails, OZDataOutputStream output) throws OZBindException;
	public oz.dm.intermediate.IDataModule getBCDataModule(DBConnectionManager dbcMgr, String rtRef, int starRow, oz.dm.MasterParamList[] pList, oz.dm.Parameter[] jsParams, OZDataOutputStream output) throws OZBindException;

	/**
	 * Takes parameter names and values as two lists and may reject them with
	 * ParameterParserException.
	 */
	public void 	SetParams(OZLinkedList keys, OZLinkedList values) throws ParameterParserException;
	public java.util.Hashtable GetParamHashTable();
	/**
	 * Sets are marked invalid by name with SetInvalidSet and tested with IsInvalidSet.
	 */
	public boolean IsInvalidSet(String name);
	public void	SetInvalidSet(String name);

	public void SetMaxRows(oz.dm.MaxRowsOfSet[] msList);
	public void setCacheType(int type);
	public void SetRTNotCaching(boolean b);

	public void PrintInfo(java.io.PrintStream out);
	public java.util.Vector getDataStores();
	public java.util.Vector getDataSets();
	public java.util.Vector getActions();
	public void include(OZDataModule dataModule, String serverUrl) throws OZBindException;

	public int getConcurrentFetchSize();
	public void setConcurrentFetchSize(int value);

	/**
	 * OZDTDStore includes this file name in the error it logs when initialisation fails.
	 */
	public void setODIFilename(String value);
	public String getODIFilename();

	public void setScriptModule(OZScriptModule value);
	public OZScriptModule getScriptModule();

	public int getFetchType();
	public void setFetchType(int type);

	public int getFetchUnit();
	public void setFetchUnit(int val);
	public int getClientDMType();
	public void setClientDMType(int value);

	/**
	 *ｗｈｅｔｈｅｒ　ｏｒ　ｎｏｔｕｓｅ　ｃｏｍｐｒｅｓｓ
	 */
	public boolean isCompress();
	public void setCompress(boolean b);

	public boolean useCache();
	public void setUseCache(boolean b);
	public int getServerDMType();
	public void setServerDMType(int value);

	/**
	 * Two QD overloads: the second adds a second attribute list, and both take an untyped
	 * parameter array and a blocker flag.
	 */
	public oz.dm.intermediate.IDataModule getQDDataModule(DBConnectionManager dbcMgr, String rtRef, int starRow, OZAttributeList pList, Object[] jsParams, boolean blocker) throws OZBindException;
	public oz.dm.intermediate.IDataModule getQDDataModule(DBConnectionManager dbcMgr, String rtRef, int starRow, oz.util.OZAttributeList pList, oz.util.OZAttributeList dList, Object[] jsParams, boolean blocker) throws OZBindException;
	
	/**
	 * Parameters can be set from an attribute list, which may fail with OZBindException, or from a
	 * Hashtable.
	 */
	public void setParameters(oz.util.OZAttributeList attributes) throws OZBindException;
	public void setParameters(java.util.Hashtable ht);

	public void setIncludeSet(OZIncludeSet oiSet);
	public OZIncludeSet getIncludeSet();

	public void setUseSession(boolean value);
	public void setSession(HttpSession session);

	public void setServiceType(String value);
	public String getServiceType();
	public void setClientIP(String ip);
	public String getClientIP();
	public void setUserID(String value);
	public String getUserID();

	/**
	 * registerMultiDataSet returns an OZMultiDataSetGroup for the given multi data set, and
	 * getMultiDataSetGroup finds a group by set name.
	 */
	public OZMultiDataSetGroup registerMultiDataSet(IMultiDataSet iMultiDataSet);
	public OZMultiDataSetGroup getMultiDataSetGroup(String setName);

	public int getNumericDecimalDisplayZero();
	public void setNumericDecimalDisplayZero(int value);

	public boolean isIgnoreJavaScriptError();

	public boolean getIsQDExecute();
	public void setIsQDExecute(boolean b);

	public void setCreateObjStream(boolean b);
	public boolean IsBindingSuccess();

	 public HashMap getDBConns();
	 public void setDBConns(HashMap value);
	 public boolean getIsQDSDMExecute();
	 public void setIsQDSDMExecute(boolean b);

	 //transaction
	 public void addTransaction(OZTransaction t);
	 /**
	  * Transactions and transaction sets are added and looked up by name, and getTransactionSets
	  * returns transaction sets as an array.
	  */
	 public OZTransaction getTransaction(String name);
	 public void addTransactionSet(OZTransactionSet ts);
	 public OZTransactionSet getTransactionSet(String name);
	 public OZTransactionSet[] getTransactionSets();

	 public String getProcessorID();

}
