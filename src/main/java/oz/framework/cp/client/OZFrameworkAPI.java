/*
 * Client calls that ask a report server, over the channel inherited from OZAPIChannel, for data
 * modules, report forms, repository items, default parameters, dataset metadata and the data
 * module version. Each network call follows the same order: stamp the user on a request message,
 * connect(), fill in the message type and item fields, sendMessage(), then read the reply and cast
 * it to the expected response class, turning any IOException into an OZCPException with code
 * 10902000. Data module replies become HCDataModule objects by converting the intermediate
 * IDataModule with ConvertI2HC and, for the memory and file kinds, starting a ReadAgent on the
 * rest of the reply stream. The realtime overload keeps its input stream in the dataInput field,
 * which the two readXRealTime helpers hand to their read agents.
 */
package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.dm.ra.ReadAgent;
import oz.dm.ra.ReadAgentFactory;
import oz.dm.util.OZLinkedList;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.FrameworkRequestDataModuleCM;
import oz.framework.cp.message.FrameworkRequestParameterCM;
import oz.framework.cp.message.FrameworkResponseDataModule;
import oz.framework.cp.message.FrameworkResponseParameter;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repository.OZRepositoryConst;
import oz.framework.cp.message.repository.OZRepositoryRequestItemCM;
import oz.framework.cp.message.repository.OZRepositoryResponseItem;
import oz.framework.log.OZLogManager;
import oz.framework.odm.OZDataSetInfo;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Adds the repository and data module requests on top of the inherited connection handling; the
 * OZFrameworkConst and OZRepositoryConst interfaces supply the request type constants such as
 * GET_DATAMODULE and GET_USDM.
 */
public class OZFrameworkAPI extends OZAPIChannel implements OZFrameworkConst, OZRepositoryConst {
	private static final OZLog log = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Framework-API");
	/**
	 * Holds the input stream of the most recent realtime getDataModule call; each such call
	 * replaces it, and readMemoryRealTime and readFileRealTime read from whatever it holds at that
	 * moment.
	 */
	private OZDataInputStream dataInput = null;

	
	public OZFrameworkAPI(String ip, int port, String userName, String password, boolean isTCPType) throws OZCPException {
		super(ip, port, userName, password, isTCPType);
	}

	public OZFrameworkAPI(String ip, int port, String userName, String password, boolean isTCPType, boolean loginAuth) throws OZCPException {
		super(ip, port, userName, password, isTCPType, loginAuth);
	}

	public OZFrameworkAPI(String ozServerURLString, String userName, String password, boolean loginAuth) throws OZCPException {
		super(ozServerURLString, userName, password, loginAuth);
	}

	public OZFrameworkAPI(String ozServerURLString, String userName, String password, boolean loginAuth, boolean isTCPType) throws OZCPException {
		super(ozServerURLString, userName, password, loginAuth, isTCPType);
	}
	
	/**
	 * Item type codes placed in the request's item type field: ODI_FILE for data module requests,
	 * OZR_FILE for report forms and SDM_FILE for USDM requests.
	 */
	public final static int ODI_FILE = 10000;	
	public final static int PRJ_FILE = 20000;
	public final static int OZR_FILE = 20001;
	public final static int SDM_FILE = 20002;
	public final static int UIMG_FILE = 30001;
	public final static String DEFAULT_GROUP = "/";
	
	/**
	 * Uses the defaults of the full overload: empty invalid dataset and max rows arrays, cached
	 * module type 32 and no Base64 transfer.
	 */
	public HCDataModule getDataModule(String itemName, String categoryName, Parameter[] params,
			boolean noMasterData, boolean syncMode, int serverModuleType,int userFetchMode) throws OZCPException {
		return getDataModule(itemName, categoryName, params, noMasterData,
				syncMode, serverModuleType, userFetchMode, new String[0], new MaxRowsOfSet[0], 32, false);
	}
	
	public HCDataModule getDataModule(String itemName, String categoryName, Parameter[] params,
			boolean noMasterData, boolean syncMode, int serverModuleType,int userFetchMode,boolean isBase64Transfer) throws OZCPException {
		return getDataModule(itemName, categoryName, params, noMasterData,
			syncMode, serverModuleType, userFetchMode, new String[0], new MaxRowsOfSet[0], 32, isBase64Transfer);
	}
	
	/**
	 * Same as the full overload with Base64 transfer turned off.
	 */
	public HCDataModule getDataModule(String itemName, String categoryName, Parameter[] params,
			boolean noMasterData, boolean syncMode, int serverModuleType,int userFetchMode, 
			String[] invalidDataList, MaxRowsOfSet[] rowSet,int dmType) throws OZCPException {
		return getDataModule(itemName, categoryName, params, noMasterData,
				syncMode, serverModuleType, userFetchMode, invalidDataList, rowSet, dmType, false);
	}
	
	/**
	 * 서버로 DataModule 요청
	 */
	public HCDataModule getDataModule(String itemName, String categoryName, Parameter[] params,
			boolean noMasterData, boolean syncMode, int serverModuleType,int userFetchMode, 
			String[] invalidDataList, MaxRowsOfSet[] rowSet,int dmType,boolean isBase64Transfer) throws OZCPException {
		int m_nUserFetchMode;
		FrameworkRequestDataModuleCM datamoduleCM = new FrameworkRequestDataModuleCM();
		IDataModule ozDataModule = null;
		HCDataModule hcDataModule = null;
		// The user is stamped with the Base64 flag before connect(), so the flag travels in this
		// request message.
		setUserInMessage(datamoduleCM, isBase64Transfer);
		try {
			connect();
			datamoduleCM.setType(GET_DATAMODULE);
			datamoduleCM.setItemName(itemName);
			datamoduleCM.setItemType(ODI_FILE);
			
			datamoduleCM.setCategoryName(categoryName);
			datamoduleCM.setParameters(params);
			datamoduleCM.setCompress(noMasterData);
			datamoduleCM.setForceRefresh(syncMode);
			datamoduleCM.setDmType(serverModuleType);
			datamoduleCM.setFetchMode(userFetchMode);
			datamoduleCM.setInvalidDataSetList(invalidDataList);
			datamoduleCM.setMaxRows(rowSet);
			datamoduleCM.setCachedDMType(dmType);

			sendMessage(datamoduleCM);

			OZCPResponseAbstract response = receiveMessage();
			// An unexpected reply class becomes an OZCPException: the reply itself is thrown when
			// it is one, otherwise a new exception carries the reply's class name.
			if(!(response instanceof FrameworkResponseDataModule)) {
				if((Object)response instanceof OZCPException) {
					throw (OZCPException)(Object)response;
				} else {
					throw new OZCPException(response.getClass().toString());
				}
			}		
			FrameworkResponseDataModule datamodule = (FrameworkResponseDataModule)response;
			// The server chooses the module kind in the reply, not the serverModuleType sent. If
			// it is none of 1, 2 or 3, hcDataModule stays null and null is returned.
			switch (datamodule.getDmType()) {
				case 1:
					m_nUserFetchMode  = userFetchMode;
					// With fetch mode 16 no module is built, but the channel is still released
					// below.
					if( m_nUserFetchMode == 16)
						hcDataModule = null;
					else
						hcDataModule = createBasicReportModule(datamodule.getDataModule(), userFetchMode);
					// Only this branch calls release(); in the memory and file branches the
					// reply's tmpIn stream is handed to a read agent that has been started.
					release();
					break;
				case 2:
					hcDataModule = createMemoryReportModule(datamodule.getDataModule(), userFetchMode, datamodule.tmpIn);
					break;
				case 3:
					hcDataModule = createFileReportModule(datamodule.getDataModule(), userFetchMode, datamodule.tmpIn);
					break;
			}
		} catch (IOException e) {
			log.error("IO Error occured getting datamodule from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		return hcDataModule;
	}
	
	/**
	 * Delegates with empty invalid and max rows arrays and cached module type 32, filling the
	 * given module in place.
	 */
	public HCDataModule getDataModule(String itemName, String categoryName, Parameter[] params,
			boolean noMasterData, boolean syncMode, int serverModuleType,int userFetchMode,HCDataModule dataModule) throws OZCPException {
		return getDataModule(itemName, categoryName, params, noMasterData,
				syncMode, serverModuleType, userFetchMode, new String[0], new MaxRowsOfSet[0], 32, dataModule);
	}
	
	/**
	 * Realtime variant that fills a module the caller already holds. hcDataModule starts as that
	 * module and both realtime readers return it, so the result is always the dataModule argument
	 * itself, or an exception.
	 */
	public HCDataModule getDataModule(String itemName, String categoryName, Parameter[] params,
			boolean noMasterData, boolean syncMode, int serverModuleType,int userFetchMode,
			String[] invalidDataList, MaxRowsOfSet[] rowSet,int dmType, HCDataModule dataModule) throws OZCPException {
		FrameworkRequestDataModuleCM datamoduleCM = new FrameworkRequestDataModuleCM();
		HCDataModule hcDataModule = dataModule;
		IDataModule ozDataModule = null;
		OZLinkedList reserveList = new OZLinkedList();
		// RemoveInvalidDataSet puts dataset names into reserveList; the copies made below, not
		// invalidDataList, are what the request sends as its invalid dataset list.
		dataModule.RemoveInvalidDataSet(invalidDataList,reserveList);
		String withoutInvalids[] = new String[reserveList.size()];
		for(int i=0;i<reserveList.size();i++){
			withoutInvalids[i] = new String((String)reserveList.get(i));
		}
		
		// Alias IDs are assigned before the request is built, using the same syncMode that is sent
		// as the force refresh flag.
		dataModule.AssignAliasID(syncMode);
		
		setUserInMessage(datamoduleCM);		
		try {
			connect();
			datamoduleCM.setType(GET_DATAMODULE);
			datamoduleCM.setItemName(itemName);
			
			datamoduleCM.setCategoryName(categoryName);			
			datamoduleCM.setParameters(params);
			datamoduleCM.setCompress(noMasterData);
			datamoduleCM.setForceRefresh(syncMode);
			datamoduleCM.setDmType(serverModuleType);
			datamoduleCM.setFetchMode(userFetchMode);
			datamoduleCM.setInvalidDataSetList(withoutInvalids);
			datamoduleCM.setMaxRows(rowSet);
			datamoduleCM.setCachedDMType(dmType);
			
			sendMessage(datamoduleCM);

			// The stream is opened on the socket for TCP and on the URL connection otherwise. It
			// is stored in the field so the realtime readers can keep reading the same reply after
			// the header has been parsed from it.
			if (isTCP){
				dataInput = new OZDataInputStream(sock.getInputStream());
			} else {
				dataInput = new OZDataInputStream(urlConnection.getInputStream());
			}

			// The header is read from dataInput without closing the socket, leaving the rest of
			// the reply for the read agent started below.
			OZCPResponseAbstract responseDataModule = receiveMessageWithoutCloseSocket(dataInput);
			FrameworkResponseDataModule responseDm = (FrameworkResponseDataModule) responseDataModule;

			// Reply kinds other than 2 and 3 start no reader, and the caller's module is returned
			// unchanged.
			switch(responseDm.getDmType()){
      case 2:
              hcDataModule = readMemoryRealTime(dataModule);
              break;
      case 3:
              hcDataModule = readFileRealTime(dataModule);
              break;
			}	
		} catch (IOException e) {
			log.error("IO Error occured getting datamodule from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return hcDataModule;
	}
	
	/**
	 * Builds a module from a stream already in hand, with no server round trip: an intermediate
	 * module of factory type 1 reads the whole stream, then it is converted with fetch mode 17.
	 */
	public static HCDataModule getDataModule(InputStream ozInput) throws OZCPException {
		HCDataModule batchDataModule = null;
		IDataModule dataModule = null;
		
		try {
			dataModule = IDataModuleFactory.GetInstance(1);
			dataModule.Read(new OZDataInputStream(ozInput));
			batchDataModule = createBasicReportModule(dataModule, 17);
		} catch (IOException e) {
			log.error("IO Error occured getting datamodule from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return batchDataModule;
	}
	
	/*
	 * HC USDM 사용
	 */
	public HCDataModule getHCUSDM(String itemName, String categoryName) throws OZCPException{
		// Requests the USDM item as an SDM_FILE with compression on, then converts the returned
		// intermediate module with fetch mode 17, so a fully converted basic module comes back.
		FrameworkRequestDataModuleCM datamoduleCM = new FrameworkRequestDataModuleCM();
		HCDataModule hcDataModule = null;
		IDataModule ozDataModule = null;
		
		setUserInMessage(datamoduleCM);		
		try {
			connect();
			datamoduleCM.setType(GET_USDM);
			datamoduleCM.setItemName(itemName);
			datamoduleCM.setItemType(SDM_FILE);
			datamoduleCM.setCategoryName(categoryName);
			datamoduleCM.setCompress(true);
			

			sendMessage(datamoduleCM);

			OZCPResponseAbstract response = receiveMessage();
			FrameworkResponseDataModule datamodule = (FrameworkResponseDataModule)response;
			ozDataModule = datamodule.getDataModule();
		
			hcDataModule = createBasicReportModule(ozDataModule, 17);
		} catch (IOException e) {
			log.error("IO Error occured getting USDM from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return hcDataModule;
	}

	/**
	 * Fetches a report form with request type 147 and reads its whole stream into memory. The loop
	 * copies 1024-byte chunks until read returns a negative value, so a read that returns 0 only
	 * repeats the loop.
	 */
	public byte[] getByteArrayForm(String itemName, String categoryName) throws OZCPException {
		OZRepositoryRequestItemCM itemRequest = new OZRepositoryRequestItemCM();
		byte[] feData = null;
		
		setUserInMessage(itemRequest);
		
		try {
			connect();
			
			setUserInMessage(itemRequest);
			itemRequest.setType(147);
			itemRequest.setItemType(OZR_FILE);
			itemRequest.setItemName(itemName);
			itemRequest.setCategoryName(categoryName);
			
			sendMessage(itemRequest);
			
			OZCPResponseAbstract response = receiveMessage();
			OZRepositoryResponseItem repositoryItem = (OZRepositoryResponseItem)response;
			
			InputStream is = repositoryItem.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			int readLen = 0;
			while((readLen = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, readLen);
			}
	        
	        feData = baos.toByteArray();
	        
		} catch (IOException e) {
			log.error("IO Error occured getting OZ Report from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return feData;
	}
	
	
	/**
	 * Same request as getByteArrayForm but with type 196 and the compressed item flag set from
	 * useReportService; the stream is returned unread for the caller to consume.
	 */
	public InputStream getForm(String itemName, String categoryName, boolean useReportService) throws OZCPException {
		OZRepositoryRequestItemCM itemRequest = new OZRepositoryRequestItemCM();
		
		setUserInMessage(itemRequest);
		
		InputStream is = null;
		
		try {
			connect();
			
			setUserInMessage(itemRequest);
			itemRequest.setType(196);
			itemRequest.setItemType(OZR_FILE);
			itemRequest.setItemName(itemName);
			itemRequest.setCategoryName(categoryName);
			itemRequest.setCompressedItem(useReportService);
			
			sendMessage(itemRequest);
			
			OZCPResponseAbstract response = receiveMessage();
			OZRepositoryResponseItem repositoryItem = (OZRepositoryResponseItem)response;
			is = repositoryItem.getInputStream();
			
		} catch (IOException e) {
			log.error("IO Error occured getting OZ Report from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return is;
	}
	
	/**
	 * Generic form of getByteArrayForm: request type 147 with a caller-chosen item type, returning
	 * the item's stream without reading it.
	 */
	public InputStream getDirectItem(String itemName, int itemType, String categoryName) throws OZCPException {
		OZRepositoryRequestItemCM itemRequest = new OZRepositoryRequestItemCM();
		
		setUserInMessage(itemRequest);
		
		InputStream is = null;
		
		try {
			connect();
			
			setUserInMessage(itemRequest);
			itemRequest.setType(147);
			itemRequest.setItemType(itemType);
			itemRequest.setItemName(itemName);
			itemRequest.setCategoryName(categoryName);
			
			sendMessage(itemRequest);
			
			OZCPResponseAbstract response = receiveMessage();
			OZRepositoryResponseItem repositoryItem = (OZRepositoryResponseItem)response;
			is = repositoryItem.getInputStream();
			
		} catch (IOException e) {
			log.error("IO Error occured getting OZ Report from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return is;
	}
	
	/**
	 * Requests several items in one message with type 187. The three arrays are sent as they are,
	 * so entries with the same index describe one item, and the reply's streams come back as an
	 * array.
	 */
	public InputStream[] getDirectItems(String[] itemNames, int[] itemTypes, String[] categoryNames) throws OZCPException {
		OZRepositoryRequestItemCM itemRequest = new OZRepositoryRequestItemCM();
		
		setUserInMessage(itemRequest);
		
		InputStream[] is = null;
		
		try {
			connect();
			
			setUserInMessage(itemRequest);
			itemRequest.setType(187);
			
			itemRequest.setItemTypes(itemTypes);
			itemRequest.setItemNames(itemNames);
			itemRequest.setCategoryNames(categoryNames);
			
			sendMessage(itemRequest);
			
			OZCPResponseAbstract response = receiveMessage();
			OZRepositoryResponseItem repositoryItem = (OZRepositoryResponseItem)response;
			is = repositoryItem.getInputStreams();
			
		} catch (IOException e) {
			log.error("IO Error occured getting OZ Report from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return is;
	}

	/**
	 * Returns the item's parameters with their default values as the server supplies them. Unlike
	 * the other calls, an IOException is wrapped without being logged first.
	 */
	public Parameter[] getUserParametersWithDefaultValue(String itemName, int type, String categoryName)throws OZCPException {
		FrameworkRequestParameterCM paramCM = new FrameworkRequestParameterCM();
		FrameworkResponseParameter response = null;
		Parameter[] datamodule = null;
		
		setUserInMessage(paramCM);
		
		try {
			connect();
			paramCM.setType(GET_DEFAULT_PARAMETER);
			paramCM.setItemName(itemName);
			paramCM.setItemType(type);
			paramCM.setCategoryName(categoryName);
			
			sendMessage(paramCM);
			
			response = (FrameworkResponseParameter) receiveMessage();
			datamodule = response.getParameters();

		} catch (IOException e) {
			throw new OZCPException(10902000, e.getMessage());
		}
		return datamodule;
	}

	/**
	 * 리포트의 데이터셋 메타 정보를 가져오는 API
	 */	
	public OZDataSetInfo[] getOZReportDataSetInfo(String categoryName, String itemName) throws OZCPException{		
		// Asks for an empty data module (GET_EMPTY_DATAMODULE) and returns only the dataset
		// descriptions from the reply, not any row data.
		FrameworkRequestDataModuleCM datamoduleCM = new FrameworkRequestDataModuleCM();
		OZDataSetInfo[] ozDaSetInfo = null;
		
		setUserInMessage(datamoduleCM);		
		try {
			connect();
			datamoduleCM.setType(GET_EMPTY_DATAMODULE);
			datamoduleCM.setItemName(itemName);
			datamoduleCM.setCategoryName(categoryName);			
			
			//메시지 전송
			sendMessage(datamoduleCM);

			OZCPResponseAbstract responseDataModule = receiveMessage();
			FrameworkResponseDataModule responseDm = (FrameworkResponseDataModule) responseDataModule;
			
			//Report Info 설정 
			ozDaSetInfo = responseDm.getDataInfo();
			
		} catch (IOException e) {
			log.error("IO Error occured getting datamodule from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}
		
		return ozDaSetInfo;
	}
	
	/**
	 * Fetch mode 17 gives a factory type 1 module filled by ConvertI2HC and then prepared with
	 * InitBatchReportStream; mode 16, and any other mode, gives null. An IOException is logged at
	 * debug level and rethrown for the caller to wrap.
	 */
	private static HCDataModule createBasicReportModule(IDataModule ozDataModule,int userFetchMode) throws IOException {
		log.debug("Run Basic Module Report :::");
		HCDataModule hcDataModule = null;
		try{
				switch (userFetchMode) {
				case 17:

					hcDataModule = HCDataModuleFactory.GetInstance(1);

					ConvertI2HC cTool = new ConvertI2HC(ozDataModule, hcDataModule);
					cTool.Transe();

					hcDataModule.InitBatchReportStream(ozDataModule);
					
					break;

				case 16:
					return null;
				}
		}catch(IOException e){
				log.debug("Error occured during Basic style datamodule for report");
				throw e;
		}

		return hcDataModule;
}
	
	/**
	 * Always builds a factory type 3 module, whatever the fetch mode, then starts a read agent on
	 * the reply's remaining stream: agent type 2 for fetch mode 17 and type 4 for every other
	 * mode, including 16.
	 */
	private HCDataModule createFileReportModule(IDataModule ozDataModule,int userFetchMode, InputStream dataStream) throws IOException{
			log.debug("Run File Module Report :::");
			HCDataModule hcDataModule = null;
			ReadAgent hcReadAgent = null;
			try{
					hcDataModule = HCDataModuleFactory.GetInstance(3);

					ConvertI2HC cTool = new ConvertI2HC(ozDataModule, hcDataModule);
					cTool.Transe();

					hcDataModule.InitBatchReportStream(ozDataModule);
		
					if(userFetchMode == 17){
							hcReadAgent = ReadAgentFactory.GetInstance(2);
					}else{
							hcReadAgent = ReadAgentFactory.GetInstance(4);
					}
					
					//ReadAgent Set		
					hcReadAgent.Set(new OZDataInputStream(dataStream), ozDataModule, hcDataModule);
					hcReadAgent.start();
				
			}catch(IOException e){
					log.debug("Error occured during File style datamodule for report");
					throw e;
			}
		
			return hcDataModule;
	}
	
	/**
	 * Only fetch mode 17 builds anything: a factory type 2 module that is converted, prepared,
	 * then filled by a started type 2 read agent. Mode 16 and any other mode return null and start
	 * no agent.
	 */
	private HCDataModule createMemoryReportModule(IDataModule ozDataModule,int userFetchMode, InputStream dataStream) throws IOException{
			log.debug("Run Memory Module Report :::");
			HCDataModule hcDataModule = null;
			ReadAgent hcReadAgent = null;
			try{
					
				switch (userFetchMode) {
					case 17:
						
						// 서버에서 데이터형님이 메모리 타입이 면 일단 메모리 타입으로 받음 
						hcDataModule = HCDataModuleFactory.GetInstance(2);
						
						ConvertI2HC cTool = new ConvertI2HC(ozDataModule, hcDataModule);
						cTool.Transe();

						hcDataModule.InitBatchReportStream(ozDataModule);
			
						hcReadAgent = ReadAgentFactory.GetInstance(2);

						//ReadAgent Set		
						hcReadAgent.Set(new OZDataInputStream(dataStream), ozDataModule, hcDataModule);
						hcReadAgent.start();						
						break;

					case 16:
						return null;
					}
			}catch(IOException e){
					log.debug("Error occured during Memory style datamodule for report");
					throw e;
			}
		
			return hcDataModule;
	}
	
	/**
	 * Starts a type 4 read agent on the dataInput field with no intermediate module, filling the
	 * caller's module directly; dataInput must already hold the current reply's stream.
	 */
	private HCDataModule readFileRealTime(HCDataModule dm) throws IOException{
		HCDataModule hcDataModule = dm;
		ReadAgent hcReadAgent = null;
			log.debug("Run File Module Real Time :::");
			hcReadAgent = ReadAgentFactory.GetInstance(4);
			//ReadAgent Set		
			hcReadAgent.Set(dataInput,null, hcDataModule);
			hcReadAgent.start();
			
			return dm;
	}
	
	/**
	 * Same steps as readFileRealTime, with the same agent type, stream and module.
	 */
	private HCDataModule readMemoryRealTime(HCDataModule dm) throws IOException{
			HCDataModule hcDataModule = dm;
			ReadAgent hcReadAgent = null;
			log.debug("Run Memory Module Real Time :::");
			hcReadAgent = ReadAgentFactory.GetInstance(4);

			//ReadAgent Set		
			hcReadAgent.Set(dataInput,null, hcDataModule);
			hcReadAgent.start();			
			
			return dm;
	}
	
	/**
	 * Sample run: connects over TCP to a local server and requests two items with server module
	 * type 2 and fetch mode 17, discarding the results; any exception is only printed.
	 */
	public static void main(String[] args) {
		try {
			OZFrameworkAPI cp = new OZFrameworkAPI("127.0.0.1", 8003, "admin", "admin", true);
			HCDataModule dm = null;
			Parameter[] param = new Parameter[0];
			
			dm = cp.getDataModule("eagle_sales_trend_da.odi", "/demo", param, false, false, 2, 17);

			dm = cp.getDataModule("gpsi_long_inventory_detail.odi", "/demo", param, false, false, 2, 17);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a bare GET_DM_VERSION request with no item fields and returns the version carried in
	 * the reply; a reply of another class raises ClassCastException from the cast below.
	 */
	public int getDMVersion() throws OZCPException {
		FrameworkRequestDataModuleCM datamoduleCM = new FrameworkRequestDataModuleCM();
		int version = -1;

		setUserInMessage(datamoduleCM);
		try {
			connect();
			datamoduleCM.setType(GET_DM_VERSION);

			sendMessage(datamoduleCM);

			OZCPResponseAbstract response = receiveMessage();
			FrameworkResponseDataModule datamodule = (FrameworkResponseDataModule) response;
			version = datamodule.getDMVersion();
		} catch (IOException e) {
			log.error("IO Error occured getting DM Version from server ", e);
			throw new OZCPException(10902000, e.getMessage());
		}

		return version;
	}
}
