package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataModule;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCBatchSetList;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataSetFactory;
import oz.dm.hc.HCRTSetList;
import oz.dm.hc.HCSetList;
import oz.dm.intermediate.IDataModule;
import oz.dm.ra.ReadAgent;
import oz.dm.ra.ReadAgentFactory;
import oz.dm.ra.RealtimeApplicationRA;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.FrameworkRequestDataModuleCM;
import oz.framework.cp.message.FrameworkResponseDataModule;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repository.OZRepositoryConst;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * APIChannel derivative-OZFrameworkApplication
 * 
 */
public class OZFrameworkApplicationAPI extends OZAPIChannel implements OZFrameworkConst, OZRepositoryConst {

	/**
	 * ODI file type constant
	 */
	public final static int ODI_FILE = 10000;
	
	/**
	 * PRJ file type constant
	 */
	public final static int PRJ_FILE = 20000;

	/**
	 * OZR file type constant
	 */
	public final static int OZR_FILE = 20001;

	/**
	 * SDM file type constant
	 */
	public final static int SDM_FILE = 20002;

	/**
	 * UIMG file type constant
	 */
	public final static int UIMG_FILE = 30001;

	/**
	 * Default group name constant
	 */
	public static final String DEFAULT_GROUP = "/";
	
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Framework-API");

	private OZDataInputStream inputStream = null;
	

	private String dataSetName = null;
	private int dataSetNo = -1;
	
	private InfoSet infoSet = new InfoSet();

  public OZFrameworkApplicationAPI(String ipAddress, int port, String id, String pass, boolean isTCP) throws OZCPException {
  	super(ipAddress, port, id, pass, isTCP);    
  }
  
  public OZFrameworkApplicationAPI(String serverURL, String id, String pass, boolean isTCP) throws OZCPException {
  	super(serverURL, id, pass, isTCP);    
  }
  
  /**
   * Stores the request settings that FillAllDataSet reuses for every per-set request. Must be
   * called before FillAllDataSet, since the infoSet fields are read there without a check.
   */
  public void SetDefaultValues(String itemName,
  														String categoryName,
  														Parameter[] parameterList, 
  														boolean isCompressMode ,
  														boolean isRefreshMode,
  														int dmType, 
  														int fetchMode, 
  														int maxRows,
  														int cachedDMType)
  {
  		infoSet.odiName = itemName;
  		infoSet.categoryName = categoryName;
  		infoSet.parameters = parameterList;
  		infoSet.doCompress = isCompressMode;
  		infoSet.forceRefresh = isRefreshMode;
  		infoSet.dmType = dmType;
  		infoSet.fetchMode = fetchMode;
  	
  		// Only one MaxRowsOfSet entry is kept. It is tied to the dataSetName field as it stands at
  		// call time, which is null until getDataModule has run once.
  		infoSet.maxRows = new MaxRowsOfSet[1];
			infoSet.maxRows[0] = new MaxRowsOfSet(maxRows, dataSetName);
			
  		infoSet.cacheType = cachedDMType;
  }

  /**
   * return the dataset of data object index
   * 
   * @param dm -the DataModule
   * @param setID -The dataset name
   * @param object -The index of data object
   * @return HCAbstractDataSet
   * @throws IOException
   */
	public HCAbstractDataSet GetDataSet(HCDataModule dm, String setID, int object) throws IOException{
			// Assumes setID names an existing set list whose type is 16 or 17. Any other type
			// returns null, and callers dereference the result.
			HCSetList setList = dm.getSetList(setID);
			HCAbstractDataSet aSet = null;
			
			int type = setList.GetType();
			if(type == 16){
				aSet = ((HCRTSetList)setList).GetDataSetWithoutCheck(object);
			}
			else if(type == 17){
				aSet = ((HCBatchSetList)setList).GetDataSet(object);
			}
			
			return aSet;
	}
	
	/**
	 * return the datamodule 
	 * that mixes the information of this datamodule parameter and the information of this datamdule data.
	 * 
	 * @param dm -The datamodule 
	 * @return The datamodule that mixes 
	 * @throws OZCPException
	 */
	public HCDataModule FillAllDataSet(HCDataModule dm) throws OZCPException{
			// Walks every set list in order. Master sets (empty master name) are fetched once as
			// object 0. Detail sets are fetched once per data object, using parameters taken from
			// the matching master row, so masters must come before their details in the vector.
			try{
					Vector v = dm.GetHCSetListArray();
					HCAbstractDataSet aSet = null;
					HCSetList setList = null;
					String masterSetID = null;
					int masterObject = 0;
					int myObject = 0;
					int dataSetCount = 0;
					MasterParamList[] mp = null;
					for(int i = 0 ; i < v.size() ; i ++){
							setList = (HCSetList)v.elementAt(i);
							// GetMasterSetName must not return null here, or equals throws before
							// any set is fetched.
							if(setList.GetMasterSetName().equals("") == true){
								((HCAbstractDataModule)dm).AppFetchStart(setList.getDataSetName(),0);
								setList.SetState(1);
								aSet = HCDataSetFactory.GetInstance(dm.GetType() + setList.GetType());
								setList.add(aSet);
								// A set already marked as filled is skipped, so calling this again
								// does not re-request data that is already bound.
								if(aSet.GetIsSet() == true) continue;
								
								mp = null;
								// The first set is requested with no master parameters. Later
								// top-level sets get the values of the module's OZParamSet.
								if(i > 0 )
								{
									mp = ((HCAbstractDataModule)dm).GetParamValuesOfOZParamSet();
								}
								
								// The returned module replaces dm, so the next iteration and the
								// final SetBindingState act on whatever getDataModule hands back.
								// That is the same dm object or its result.
								dm = getDataModule( infoSet.odiName ,
																		infoSet.categoryName ,
																		infoSet.parameters,
																  	  infoSet.doCompress, 
																  	 infoSet.forceRefresh,
																     infoSet.dmType,
																    	infoSet.fetchMode, 
																    	setList.getDataSetName(), 
																    	0,
																		mp, 
																		infoSet.maxRows[0].GetMaxRow(), 
																		infoSet.cacheType,
																		dm); 
							}
							else{
								((HCAbstractDataModule)dm).SleepNWake();
								
								aSet = null;
								masterSetID = setList.GetMasterSetName();
								masterObject = -1;
								myObject = -1;
								// Each detail data object j gets its own request. For example, a
								// count of 3 sends three requests, numbered 0, 1 and 2.
								dataSetCount = setList.GetDataSetCount();
								for(int j = 0 ; j < dataSetCount ; j ++){
										setList.SetState(1);
										((HCAbstractDataModule)dm).AppFetchStart(setList.getDataSetName(), j);
									  int aSetType = setList.GetType();
									  if(aSetType == 16){
									  	aSet = ((HCRTSetList)setList).GetDataSetWithoutCheck(j);
									  }
									  else if(aSetType == 17){
									  	aSet = ((HCBatchSetList)setList).GetDataSet(j);
									  }
									  
									  // aSet stays null if the set type is neither 16 nor 17, and
									  // this dereference would then throw.
									  if(aSet.GetIsSet() == true) continue;
									  
									// parameters of the detail set come from the matching master row
									myObject = j;
									masterObject = aSet.GetMasterSetNo();
									// The master set must already be bound for SearchRowNo to find
									// the row that owns detail object j.
									HCAbstractDataSet masterSet = GetDataSet(dm, masterSetID, masterObject);
									int masterRow = masterSet.SearchRowNo(myObject);
									mp = ((HCAbstractDataModule)dm).GetParamValues(masterSetID, masterObject, masterRow);
									
									dm = getDataModule( infoSet.odiName,
																			infoSet.categoryName ,
																			infoSet.parameters,
																	  	infoSet.doCompress, 
																	  	infoSet.forceRefresh,
																	    infoSet.dmType,
																    		infoSet.fetchMode, 
																    		setList.getDataSetName(), 
																    		j,
																				mp, 
																				infoSet.maxRows[0].GetMaxRow(), 
																				infoSet.cacheType,
																				dm); 
								}
							}
					}
			}
			catch(IOException ie){
					throw new OZCPException(ie.getMessage());
			}catch (OZBindException be) {
				throw new OZCPException(be.getMessages());
			}
			
			// Reached only when every set request succeeded.
			dm.SetBindingState(true);
			return dm;
	}
	
	/** 
	 * Create a DataModule object. An Dataset data of a masterDataSetName that is returned from ServerFramework, 
	 * after ConverterI2H running, 
	 * Dataset that are in a Dataset of the same masterDataSetName is receives one by one.
	 * Received Dataset information is managed Thread.
	 * Multiple Dataset thread is managed as defined objects of report.
	 * 
	 * @param itemName ODI name
	 * @param categoryName Category Name
	 * @param parameterList Parameter list
	 * @param isCompressMode Data communication compress mode
	 * @param isRefreshMode Data refresh mode
	 * @param dmType DataModule type
	 * @param fetchMode Data fetch mode
	 * @param dataSetName DataSet name
	 * @param dataSetNo DataSet No
	 * @param aMasterParamList Master-Detail Parameter 
	 * @param maxRows Max rows
	 * @param cachedDMType Cached DataModule Type
	 * @param dm HCDataModule
	 * @return HCDataModule
	 * @throws OZCPException
	 */
	public HCDataModule getDataModule(String itemName,
																	  String categoryName,
																		Parameter[] parameterList, 
																		boolean isCompressMode ,
																		boolean isRefreshMode,
																		int dmType, 
																		int fetchMode, 
																		String dataSetName, 
																		int dataSetNo,
																		MasterParamList[] aMasterParamList, 
																		int maxRows,
																		int cachedDMType,
																		HCDataModule dm) throws OZCPException {
		// These fields carry the set name and number into the run* helpers. Concurrent calls on
		// one instance would overwrite each other's values.
		this.dataSetName = dataSetName;
		this.dataSetNo = dataSetNo;
		FrameworkRequestDataModuleCM request = new FrameworkRequestDataModuleCM();
		FrameworkResponseDataModule response = null;
		HCDataModule result = null;
		result = dm;
		
		setUserInMessage(request);
		((HCAbstractDataModule)dm).SetIsReportBinding(false);
		
		try {
			// connect
			connect();
			
			// request
			request.setType(GET_APPLICATION_DM);
			request.setItemName(itemName);
			request.setCategoryName(categoryName);
			request.setParameters(parameterList);
			request.setCompress(isCompressMode);
			request.setForceRefresh(isRefreshMode);
			request.setDmType(dmType);
			request.setFetchMode(fetchMode);
			request.setDataSetName(dataSetName);
			request.setDataSetNo(dataSetNo);
			request.setMasterParamList(aMasterParamList);
			
			// The maxRows argument is sent as a single entry keyed to this set, not the array
			// stored by SetDefaultValues.
			MaxRowsOfSet[] mx = 	new MaxRowsOfSet[1];
			mx[0] = new MaxRowsOfSet(maxRows, dataSetName); 
			
			request.setMaxRows(mx);
			request.setCachedDMType(cachedDMType);
			
			sendMessage(request);
			
			// response
			if (isTCP) {
				inputStream = new OZDataInputStream(sock.getInputStream());
			} else {
				inputStream = new OZDataInputStream(urlConnection.getInputStream());
			}
			response = (FrameworkResponseDataModule)receiveMessageWithoutCloseSocket(inputStream);
			
			// Fetch mode 17 takes the batch path, which converts the returned module first. Any
			// other mode takes the realtime path, which reads straight off the socket. Within each
			// path, dm type 3 selects the file variant and 2 the memory variant. Any other type
			// leaves result as the caller's dm with no agent started.
			if(fetchMode == 17){
				// the response has read the module and kept the rest of the stream, the agent's part
				inputStream = new OZDataInputStream(response.tmpIn);
				switch(response.getDmType()){
					case 3:
						result = runFileDataSetApplication(response.getDataModule(), dm); 
						break;
					case 2:
						result = runMemoryDataSetApplication(response.getDataModule(), dm); 
						break;
				}
			}else{
				switch(response.getDmType()){
					case 3:
						result = runFileRealtimeApplication(dm);
						break;
					case 2:
						result = runMemoryRealtimeApplication(dm); 
						break;
				}
			}
		} catch (IOException e) {
			logger.error("IO Error occured getting datamodule from server ", e);
			throw new OZCPException(e.getMessage());
		}
		return result;
	}
	
	/**
	 * return the disk style DataModule and start the thread of Dataset that have masterDataSetName.
	 * 
	 * @param dm -the datamodule of received
	 * @return
	 * @throws IOException
	 */
	private HCDataModule runFileDataSetApplication(IDataModule dm, HCDataModule tdm) throws IOException{
		HCDataModule rm = tdm;
		
		logger.debug("Run File Module Application:::");
		try {
			// The conversion must run before InitBatchApplicationStream, which prepares dm to
			// receive the remaining stream for this set.
			ConvertI2HC converter = new ConvertI2HC(dm, rm);
			
			converter.Transe(dataSetName, dataSetNo);

			rm.InitBatchApplicationStream(dm, dataSetName, dataSetNo);
			
			ReadAgent agent = ReadAgentFactory.GetInstance(1);
			// The agent reads the rest of the answer that the response kept (TCP and HTTP alike).
			agent.Set(inputStream, dm, rm);
			
			// The agent runs on its own thread, so rm is returned before its data has fully
			// arrived.
			agent.start();
		} catch (IOException e) { 
			logger.debug("Error occured during File style datamodule for report" + e);
			throw e;
		}
		
		return rm;
	}

	/**
	 * return to Memory style datamodule. 
	 * After each and every received dataset in detail source, 
	 * managed thread-by-thread.
	 * 
	 * @param dm -the datamodule that is received
	 * @throws IOException
	 */
	private HCDataModule runMemoryDataSetApplication(IDataModule dm, HCDataModule tdm) throws IOException{
			// Same steps as runFileDataSetApplication, including the order of conversion before
			// stream init. The two differ only in the log text.
			HCDataModule rm = tdm;
			
			logger.debug("Run Memory Module Application:::");
			try {
				ConvertI2HC converter = new ConvertI2HC(dm, rm);
				converter.Transe(dataSetName, dataSetNo);
				
				rm.InitBatchApplicationStream(dm, dataSetName, dataSetNo);
				
				ReadAgent agent = ReadAgentFactory.GetInstance(1);
				agent.Set(inputStream, dm, rm);
				
				agent.start();
			} catch (IOException e) {
				logger.debug("Error occured during Memory style datamodule for report" + e);
				throw e;
			}
			
			return rm;
	}
	
	/**
	 * return to the realtime module disk type
	 * 
	 * @param rm
	 * @return
	 */
	public HCDataModule runFileRealtimeApplication(HCDataModule rm){
		try {
			ReadAgent agent = ReadAgentFactory.GetInstance(3);
			((RealtimeApplicationRA)agent).SetID(dataSetName, dataSetNo);
			// The agent reads the rest of the answer (TCP and HTTP alike). Errors are only logged, so
			// the caller still receives rm.
			agent.Set(inputStream, null, rm);
			agent.start();
		} catch (Exception e) {
			logger.debug("Error occured during Memory style datamodule for report" + e);
		}
		
		return rm;
	}
	
	/**
	 * return to the realtime module memory type
	 * 
	 * @param rm
	 * @return
	 */
	public HCDataModule runMemoryRealtimeApplication(HCDataModule rm){
		try {
			ReadAgent agent = ReadAgentFactory.GetInstance(3);
			((RealtimeApplicationRA)agent).SetID(dataSetName, dataSetNo);
			// Same as runFileRealtimeApplication. Failures are logged at debug level and
			// swallowed.
			agent.Set(inputStream, null, rm);
			agent.start();
		} catch (Exception e) {
			logger.debug("Error occured during Memory style datamodule for report" + e);
		}
		
		return rm;
	}
}
