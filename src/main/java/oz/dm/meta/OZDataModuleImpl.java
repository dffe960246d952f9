/*
 * Keeps a data module's stores, data sets, actions and transaction sets as they are loaded from an
 * XML definition, and binds them into an IDataModule obtained from IDataModuleFactory. Loading
 * goes through setAttr and the add, update and include methods, which fill Vectors; endLoading
 * then groups the multi data sets and copies the Vectors into arrays, which every lookup and
 * binding method reads, so it has to run first. Each getBCDataModule and getQDDataModule overload
 * builds parameterTable, initialises stores and sets while firing script events through
 * scriptModule, binds into bindModule, and calls onBindingFailure on an OZBindException. Every
 * getBCDataModule path clears the arrays, Vectors and script module in its finally block, and
 * getQDDataModule does so only when releaseResources is true.
 */
package oz.dm.meta;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.xml.sax.AttributeList;

import oz.dm.Address;
import oz.dm.DMConst;
import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.hc.HCDataModule;
import oz.dm.intermediate.IDHandler;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.dm.meta.param.ParameterParser;
import oz.dm.meta.param.ParameterParserException;
import oz.dm.meta.param.ParseResult;
import oz.dm.meta.policy.DataModuleCoordinator;
import oz.dm.util.OZLinkedList;
import oz.framework.config.DataBindInfoManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;
import oz.script.js.Event;
import oz.script.js.OZJavaScriptException;
import oz.server.ResourceManager;
import oz.uds.ResultSetMetaSkeleton;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;

/**
 * This is OZDataModule.
 */
public final class OZDataModuleImpl extends OZAbstractComponent
	implements OZDataModule {
	/**
	 * Static, so one value is shared by every instance in the JVM; isDesignTime and PrintInfo both
	 * report it.
	 */
	public static boolean fromDesigner = true;

	/**
	 * Loading-time collections; copyVectorsToArrays snapshots them into the arrays below, and the
	 * binding methods set them to null when they finish.
	 */
	private java.util.Vector dataStores = new java.util.Vector();
	private java.util.Vector dataSets = new java.util.Vector();
    /**
     * Holds only IMultiDataSet sets, which addDataSet also keeps in dataSets; endLoading walks
     * this list to put each one into its group.
     */
    private java.util.Vector multiDataSets = new java.util.Vector();
    private java.util.Vector actions = new java.util.Vector();
	/**
	 * Given to ParameterParser in SetParams; endLoading sets "#" when the XML gave none.
	 */
	private String parameterFlag;// parameterFlag to find parameters in SQL string;
	/**
	 * Taken from ALLOWDATASERVICE in setAttr, with "DEFAULT" used when that attribute is null or
	 * empty.
	 */
	private String dataServiceType = "DEFAULT";

	/**
	 * Null until endLoading calls copyVectorsToArrays, and null again after a binding call has run
	 * its finally block.
	 */
	private OZDataStore dataStoreArray[];
	private OZDataSet dataSetArray[];
	private OZAction actionArray[];

	/**
	 * Parameter name to value; the binding methods and setParameter fill it, storing "" for
	 * parameters whose value is null, and getParameterValue reads it.
	 */
	private java.util.Hashtable parameterTable;// parameters
	private DBConnectionManager dbConnMgr;// db connection information

	/**
	 * The module created by the current binding call; onBindingFailure uses it to remove cache
	 * data when binding fails.
	 */
	private IDataModule bindModule;

    /**
     * Concurrent Fetch Size를 얻는다.
     * @return int
     */
    public int getConcurrentFetchSize(){
        return concurrentFetchSize;
    }

    /**
     * Concurrent Fetch Size를 설정한다. 디폴트값은 0이다.
     * @param fetchSize int
     */
    public void setConcurrentFetchSize(int fetchSize){
        this.concurrentFetchSize = fetchSize;
    }

    /**
     * Read from CONCURRENTFETCHSIZE in setAttr, with 0 when that attribute is missing or not a
     * number.
     */
    private int concurrentFetchSize = 0;

    public boolean getOnlyClient() {
        return onlyClient;
    }

    public void setOnlyClient(boolean onlyClient) {
        this.onlyClient = onlyClient;
    }

    public int getFetchType() {
        return fetchType;
    }

    public void setFetchType(int fetchType) {
        this.fetchType = fetchType;
    }

    public int getFetchUnit() {
        return fetchUnit;
    }

    public void setFetchUnit(int unit) {
        this.fetchUnit = unit;
    }

    public int getClientDMType() {
        return clientDMType;
    }

    public void setClientDMType(int type) {
        this.clientDMType = type;
    }

    public int getServerDMType() {
        return serverDMType;
    }

    public void setServerDMType(int type) {
        this.serverDMType = type;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean useCache() {
        return useCache;
    }

    /**
     * Data를 Cache를 구성한다.
     * @param use boolean
     */
    public void setUseCache(boolean use){
        useCache = use;
    }

    /**
     * Settings held for callers through the accessors above; of these only onlyClient is also read
     * in setAttr, from ONLYCLIENT.
     */
    private boolean onlyClient = false;
    private int fetchType;
    private int fetchUnit;
    private int clientDMType;
    private int serverDMType;
    private boolean compress;
    private boolean useCache;

	// session
	private boolean useSession = false;
	/**
	 * Passed on to every parameter field by setSession together with the useSession flag.
	 */
	private HttpSession session = null;

	public void setUseSession(boolean bUse) {
		useSession = bUse;
	}

	/**
	 * Reads the parameter set from dataSetArray, so it only works between endLoading and a binding
	 * call. Call setUseSession before this, because the current flag is copied into each field
	 * here and a later change does not reach them. Each field of the parameter set is cast to
	 * OZParameterField.
	 */
	public void setSession(HttpSession sess) {
		session = sess;

		OZField[] paramFields = getParameterSet().getDataFields();

		for (int i = 0; i < paramFields.length; i++) {
			((OZParameterField) (paramFields[i])).setUseSession(useSession);
			((OZParameterField) (paramFields[i])).setSession(session);
		}
	}

	/**
	 * Used as a set of "functionName#argument" keys written by SetParams; the Integer 0 value only
	 * marks presence.
	 */
	private Hashtable paramHashTable = null;
	/**
	 * Names of sets to leave out of dummy binding; the value is only a marker, and IsInvalidSet
	 * tests for the key.
	 */
	private Hashtable invalidSets = new Hashtable();

    /**
     * Passed to DataModuleCoordinator.GetDataModuleType to choose the IDataModule kind; both
     * getQDDataModule overloads force DMConst.DM_SERVER_USE_MEMORY.
     */
    private int cacheType;

	private String odiFilename = null;

	public void setODIFilename(String filename) {
		odiFilename = filename;
	}

	/**
	 * Returns "" instead of null while no file name has been set.
	 */
	public String getODIFilename() {
		if (odiFilename == null) {
			return "";
		} else {
			return odiFilename;
		}
	}

	private OZIncludeSet includeSet;

	public OZIncludeSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(OZIncludeSet includeSet) {
		this.includeSet = includeSet;
	}



	/**
	 * Returns the live Vector, which include reads from a source module; it is null once a binding
	 * call has finished.
	 */
	public java.util.Vector getDataStores() {
		return dataStores;
	}

	public java.util.Vector getDataSets() {
		return dataSets;
	}
    public java.util.Vector getActions() {
            return actions;
    }


	//-----
	public OZDataModuleImpl() {
		// paramter hash table exist for serching parameter string
		paramHashTable = new Hashtable();

		// The field initialiser for scriptModule runs before this body, so the check below always
		// finds null and creates a fresh script module.
		if (paramHashTable == null)
			cat.error("[OZDataModuleImpl]: out of memory");

        // A VerifyError leaves scriptModule null; fireScriptEvent then skips every script event
        // and returns false, and endLoading does not create a script.
        if(scriptModule == null){
            try {
                scriptModule = new OZScriptModule();
            }
            catch (VerifyError err) {
                cat.warn("Not supported java script service."+err.getMessage());
            }
        }


	}

    public String getParameterFlag() {
        return parameterFlag;
    }

    public void setParameterFlag(String flag) {
        this.parameterFlag = flag;
    }




	// for Designer method
	public boolean isDesignTime() {
		// Returns the static flag, so the answer is the same for every instance.
		return fromDesigner;
	}

	public String getDataServiceType(){
		return this.dataServiceType;
	}

    public IDataModule getBindModule() {
        return bindModule;
    }
//////////////////////////////////////////////////////////////////
//// XML 파서 관련된
//////////////////////////////////////////////////////////////////

	@Override
	public void _write(java.io.PrintStream out) {
		// Walks the arrays built by endLoading, so it works only after endLoading and before a
		// binding call clears them.
		out.println("<DataModule [NAME:" + getName() + "] [paramFlag:"
					+ this.parameterFlag + "]");

		for (int i = 0; i < dataStoreArray.length; i++) {
			dataStoreArray[i]._write(out);
		}
		out.println("");

		for (int i = 0; i < dataSetArray.length; i++) {
			dataSetArray[i]._write(out);
		}

        for (int i = 0; i < actionArray.length; i++) {
			actionArray[i]._write(out);
		}
		out.println("</DataModule>");
	}

	/**
	 * The argument is ignored, so a data module keeps no parent.
	 */
	public final void setParent(OZComponent parent) {
	}

	/**
	 * OZDataModule 만의 Attr 을 셋팅한다.
	 * @param list
	 */
	@Override
	public final void setAttr(AttributeList list) {
		// The superclass reads the shared attributes first; NAME then overrides the name field.
		super.setAttr(list);
		this.name = list.getValue("NAME");
		list.getValue("VERSION");

		/* spec */
		this.parameterFlag = list.getValue("PARAMETERFLAG");

        try {
            // The Boolean(String) constructor gives true only for "true" in any case, so a missing
            // attribute or any other text gives false.
            this.onlyClient = new Boolean(list.getValue("ONLYCLIENT")).booleanValue();
        }
        catch (Exception ex){
            this.onlyClient = false;
        }

        try {
		// Integer.parseInt throws on a missing or non-numeric value, for example "abc", and the
		// catch then resets the size to 0.
		this.concurrentFetchSize = Integer.parseInt(list.getValue("CONCURRENTFETCHSIZE"));

        }
        catch (Exception ex){
            this.concurrentFetchSize = 0;
        }
	// 숫자가 0 값일 때 처리 (1: true, 2: false, 0: 설정 안 됨)
        String zeroDisplayValue = list.getValue("DISPLAYZERO");
        if (zeroDisplayValue != null && !"".equalsIgnoreCase(zeroDisplayValue)) {
			if ("true".equalsIgnoreCase(zeroDisplayValue)) {
				this.numericDecimalDisplayZero = 1;
			} else if ("false".equalsIgnoreCase(zeroDisplayValue)) {
				this.numericDecimalDisplayZero = 2;
			} else {
				this.numericDecimalDisplayZero = 0;
			}
		} else {
			this.numericDecimalDisplayZero = 0;
		}
		// True only when IGNORESCRIPTERROR is "true" in any case; a missing attribute gives false.
		this.ignoreJavaScriptError = "true".equalsIgnoreCase(list.getValue("IGNORESCRIPTERROR"));

		String strValue = list.getValue("ALLOWDATASERVICE");
		if ( StringUtil2.isNullOrEmpty(strValue) )	// default allow all services
			strValue = "DEFAULT";

		this.dataServiceType = strValue;
	}

	private int numericDecimalDisplayZero = 0;

	/**
	 * The global mode from DataBindInfoManager takes precedence unless it is 0. For example, a
	 * global value of 2 with a module value of 1 returns 2, while a global value of 0 returns the
	 * module's own value.
	 */
	public int getNumericDecimalDisplayZero() {
        ResourceManager.getInstance().getDataBindInfoManager();
		int globalDisplayValue = DataBindInfoManager.getZeroDisplayMode();
		// 전역 설정이 0 이면 이 모듈의 값을 사용한다.
		if (globalDisplayValue == 0) return this.numericDecimalDisplayZero;
		else return globalDisplayValue;
	}

	public void setNumericDecimalDisplayZero(int displayZero) {
		this.numericDecimalDisplayZero = displayZero;
	}

	private boolean createObjStream = false;	// true 이면 endLoading() 에서 script 를 생성하지 않는다.

	/**
	 * Must be set before endLoading, because that is where the flag decides whether the script is
	 * created.
	 */
	public void setCreateObjStream(boolean createObjStream) {
		this.createObjStream = createObjStream;
	}

	/**
	 * Order matters: multi sets are grouped while still in the Vectors, the arrays are built, and
	 * only then can the sets and transaction sets finish loading from them. Any exception while
	 * the script is created is rethrown as a RuntimeException that keeps only its message.
	 */
	@Override
	public final void endLoading() {

        for (int i = 0; i < multiDataSets.size(); i++) {
            IMultiDataSet set = (IMultiDataSet) multiDataSets.get(i);
            // Sets that share a group name end up in the same OZMultiDataSetGroup, which
            // registerMultiDataSet creates on first use.
            set.setGroup(this.registerMultiDataSet(set));
        }

		copyVectorsToArrays();

		for (int i = 0; i < dataSetArray.length; i++) {
			dataSetArray[i].endLoading();
		}

		for (int i = 0; i < transactionSets.length; i++) {
			transactionSets[i].endLoading();
		}

		// parameterFlag 가 세팅되어 있지 않으면 기본값('#')으로 설정한다.
		if (this.parameterFlag == null)
			this.parameterFlag = "#";

		if(!createObjStream){
			// JavaScript 처리
            // Init Event 발생시키는 부분은 getBCDataModule 안에 있다.
			try {
				if (scriptModule != null && scriptModule.isScriptLoad()) {
					scriptModule.createScript();
				}
			}
			catch (Exception ex) {
				throw new RuntimeException("Script parser error : " + ex.getMessage());
			}
		}
	}

	/**
	 * Makes fixed snapshots; anything added to the Vectors afterwards is not visible to lookups or
	 * binding until this runs again.
	 */
	private final void copyVectorsToArrays() {
		dataStoreArray = new OZDataStore[dataStores.size()];
		dataStores.copyInto(dataStoreArray);

		dataSetArray = new OZDataSet[dataSets.size()];
		dataSets.copyInto(dataSetArray);

        actionArray = new OZAction[actions.size()];
		actions.copyInto(actionArray);

		transactions = new OZTransaction[transactionVector.size()];
		transactionVector.copyInto(transactions);

		transactionSets = new OZTransactionSet[transactionSetVector.size()];
		transactionSetVector.copyInto(transactionSets);
	}

	public final void addDataStore(OZDataStore dataStore) {
		dataStores.addElement(dataStore);
	}

	/**
	 * Keeping the parameter set at index 0 is what getParameterSet and the binding loops that
	 * start at 1 rely on; a second OZParameterSet would be inserted ahead of the first.
	 */
	public final void addDataSet(OZDataSet dataSet) {
		if (dataSet instanceof OZParameterSet) {
			// Parameter set는 첫번째!!
			dataSets.insertElementAt(dataSet, 0);
		} else {
			dataSets.addElement(dataSet);
            if(dataSet instanceof IMultiDataSet){
                multiDataSets.add(dataSet);
            }
		}
	}

    public final void addAction(OZAction action) {
        actions.addElement(action);
    }

	//----include ----//
	public final void updateStore(OZDataStore dataStore, String includeName)
			throws OZBindException {
		String storeName = dataStore.getName();
		if ( storeName.equalsIgnoreCase("PARAMSTORE") ||
			 storeName.equalsIgnoreCase("HTTPSTORE") ||
			 storeName.equalsIgnoreCase("FILESTORE") )
			return;

		// Prevent same set names from existing
		for (int i = 0 ; i < dataStores.size() ; i++) {
			OZDataStore store = (OZDataStore)dataStores.elementAt(i);

			if (store.getName().equals(storeName)) {
				if (store.getInclude().equals(includeName)) {
					store.setAttr(dataStore.getAttr());
					return;
				} else {
					throw ExceptionFactory.createBindException("Same Store Exist : "+store.getName());
				}
			}
		}

		dataStore.setInclude(includeName);
		dataStores.add(dataStore);
	}

	/**
	 * A parameter set is never added: its fields are merged into the parameter set held at index
	 * 0. Any other set follows the same rule as updateStore, except that a match also merges its
	 * fields.
	 */
	public final void updateSetAndField(OZDataSet dataSet, String includeName)
			throws OZBindException {
		String setName = dataSet.getName();
		if (dataSet instanceof OZParameterSet) {
			// Parameter set는 첫번째!!
			((OZDataSet)dataSets.elementAt(0)).updateFields(dataSet, includeName);
		} else {
			// Prevent same set names from existing
			for (int i = 1 ; i < dataSets.size() ; i++) {
				OZDataSet set = (OZDataSet)dataSets.elementAt(i);

				if (set.getName().equals(setName)) {
					if (set.getInclude().equals(includeName)) {
						set.setAttr(dataSet.getAttr());
						set.updateFields(dataSet, includeName);
						return;
					} else {
						throw ExceptionFactory.createBindException("Same Set Exist : "+set.getName());
					}
				}
			}
            for (int i = 0 ; i < multiDataSets.size() ; i++) {
                OZDataSet set = (OZDataSet)multiDataSets.elementAt(i);

                if (set.getName().equals(setName)) {
                    if (set.getInclude().equals(includeName)) {
                        set.setAttr(dataSet.getAttr());
                        set.updateFields(dataSet, includeName);
                        return;
                    } else {
                        throw ExceptionFactory.createBindException("Same Set Exist : "+set.getName());
                    }
                }
            }
			dataSet.setInclude(includeName);
			// Goes through addDataSet, so an IMultiDataSet is also recorded in multiDataSets.
			addDataSet(dataSet);
		}
	}

    /**
     * Same matching rule as updateStore: same name and include refresh the attributes, same name
     * from another include throws, otherwise the action is tagged and appended.
     */
    public final void updateAction(OZAction action, String includeName)
        throws OZBindException {
        String setName = action.getName();
            // Prevent same set names from existing
            for (int i = 0 ; i < actions.size() ; i++) {
                OZAction set = (OZAction)actions.elementAt(i);

                if (set.getName().equals(setName)) {
                    if (set.getInclude().equals(includeName)) {
                        set.setAttr(action.getAttr());
                        return;
                    } else {
                        throw ExceptionFactory.createBindException("Same Store Exist : "+set.getName());
                    }
                }
            }

            action.setInclude(includeName);
            actions.add(action);
    }

	/**
	 * Copies stores first, then sets with their parameter fields, then actions. The first bind
	 * exception stops the merge and leaves earlier items already merged. Only the Vectors change,
	 * so this must happen before endLoading for the arrays to include the new items.
	 */
	public void include(OZDataModule srcDataModule, String includeName)
		throws OZBindException {
		OZDataStore dataStore = null;
		OZDataSet dataSet = null;
        OZAction action = null;

		java.util.Vector storeList = srcDataModule.getDataStores();
		java.util.Vector setList = srcDataModule.getDataSets();
        java.util.Vector actionList = srcDataModule.getActions();

		// Add DataStore.
		for (int i = 0 ; i < storeList.size() ; i++) {
			dataStore = (OZDataStore) storeList.elementAt(i);
			updateStore(dataStore, includeName);
		}

		// Add DataSet and paramters
		for (int i = 0 ; i < setList.size() ; i++) {
			dataSet = (OZDataSet) setList.elementAt(i);
			updateSetAndField(dataSet, includeName);
		}

        // Add action
        for (int i = 0 ; i < actionList.size() ; i++) {
            action = (OZAction) actionList.elementAt(i);
            updateAction(action, includeName);
        }
	}

    /**
     * @param confManager DBConnectionManager
     * @param parameters Parameter[]
     * @return IDataModule
     * @throws OZBindException
     */
    public final IDataModule getBCDataModule(DBConnectionManager confManager, Parameter[] parameters) throws OZBindException {

        // Copies the encryption flag from the parameter-set field whose name matches, ignoring
        // case; for example a parameter "id" takes IsEncrypt from field "ID". Only the first match
        // is used.
        OZField[] paramFields = getParameterSet().getDataFields();
        for(int j=0; j < parameters.length; j++){
            for(int i=0; i < paramFields.length; i++){
                if(parameters[j].name.equalsIgnoreCase(paramFields[i].getFieldName())){
                    parameters[j].isEncrypt = paramFields[i].IsEncrypt();
                    break;
                }
            }
        }

        // The security policy may return a different array, which replaces parameters. A policy
        // failure is only logged, and binding goes on with the array as it stood.
        try {
            parameters = ResourceManager.getInstance().getSecurityPolicyManagerEx().applySecurityPolicy(cat, this.http_request, parameters);
        }
        catch (OZCPException ex){
            cat.warn(ex.getMessage());// 주의: 예외는 throw 해서는 안된다.
        }

        // Null values become "" so that Hashtable.put, which rejects null values, accepts every
        // parameter.
        java.util.Hashtable ht = new java.util.Hashtable();
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i].value == null)
                ht.put(parameters[i].name, new String(""));
            else
                ht.put(parameters[i].name, parameters[i].value);
        return getBCDataModule(confManager, ht);
    }

    /**
     * @param confManager DBConnectionManager
     * @param parameters Parameter[]
     * @param invalidSetNames String[]
     * @return IDataModule
     * @throws OZBindException
     */
    public final IDataModule getBCDataModule(DBConnectionManager confManager, Parameter[] parameters, String[] invalidSetNames) throws OZBindException {

        OZField[] paramFields = getParameterSet().getDataFields();
        for(int j=0; j < parameters.length; j++){
            for(int i=0; i < paramFields.length; i++){
                if(parameters[j].name.equalsIgnoreCase(paramFields[i].getFieldName())){
                    parameters[j].isEncrypt = paramFields[i].IsEncrypt();
                    break;
                }
            }
        }

        try {
            parameters = ResourceManager.getInstance().getSecurityPolicyManagerEx().applySecurityPolicy(cat, this.http_request, parameters);
        }
        catch (OZCPException ex){
            cat.warn(ex.getMessage());// 주의: 예외는 throw 해서는 안된다.
        }

        java.util.Hashtable ht = new java.util.Hashtable();
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i].value == null)
                ht.put(parameters[i].name, new String(""));
            else
                ht.put(parameters[i].name, parameters[i].value);
        if (invalidSetNames != null) {
            // SetInvalidSet looks names up in dataSetArray, so endLoading must already have run.
            for (int i = 0 ; i < invalidSetNames.length ; i++) this.SetInvalidSet(invalidSetNames[i]);
        }
        return getBCDataModule(confManager, ht);
    }

    /**
     * Main batch binding path. After the init event it creates bindModule, links invalid sets,
     * binds the parameter set, initialises every store, then every other set, binds unbound
     * masters, dummy-binds the remaining unbound sets that are not invalid, and fires the end
     * events. On success or failure the finally block releases the sets, stores and script and
     * clears the collections.
     */
    public IDataModule getBCDataModule(DBConnectionManager confManager, Hashtable ht) throws OZBindException {

        parameterTable = ht;
        dbConnMgr = confManager;

        try{
            /////////////////////////////////////
            // DataModule Init Event 발생
            fireScriptEvent(1002, this);

            cat.info("Start Datamodule-Binding.");

            try {
                // An IOException from the factory becomes a bind exception with code 10101001 and
                // the original message.
                bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(this.cacheType));
            } catch (java.io.IOException e) {
                throw ExceptionFactory.createBindException(10101001, null, "Fail to create data module: " + e.getMessage());
            }
            // Runs over every set, the parameter set included, before any set is bound.
            for (int i = 0 ; i < this.dataSetArray.length ; i++) {
                this.dataSetArray[i].MakeInvalidSetRelation();
            }

            // parameters
            getParameterSet().bind(bindModule);

            // DataStores
            int storeCount = this.dataStoreArray.length;
            // For each store: event 2001, init, registration of its DB session ID with bindModule,
            // then event 2006.
            for (int i = 0; i < storeCount; i++) {
                fireScriptEvent(2001, this.dataStoreArray[i]);
                this.dataStoreArray[i].init();
                bindModule.addDBSessionID(this.dataStoreArray[i].getDBSessionID());
                fireScriptEvent(2006, this.dataStoreArray[i]);
            }

            // DataSets
            int dataSetCount = this.dataSetArray.length;
            // Starts at 1 so the parameter set at index 0, bound above, is not initialised again.
            for (int i = 1; i < dataSetCount; i++) {
                fireScriptEvent(3001, this.dataSetArray[i]);
                this.dataSetArray[i].init();
            }

            // Masters whose state is still 0 are bound first.
            for (int i = 1; i < dataSetCount; i++) {
                if (this.dataSetArray[i].isMaster() && this.dataSetArray[i].getState() == 0) {
                    this.dataSetArray[i].bind(bindModule);
                }
            }
            // Sets whose state is still 0 after the master pass, other than invalid sets, are
            // bound with dummyBind.
            for (int i = 1; i < dataSetCount; i++) {
                if (this.dataSetArray[i].getState() == 0 && !IsInvalidSet(this.dataSetArray[i].getName())) {
                    this.dataSetArray[i].dummyBind(bindModule);
                }
            }

            // Set
            fireSetEndEvents(this.dataSetArray);

            // Store
            fireStoreEndEvents(this.dataStoreArray);

            /////////////////////////////////////////////////
            // DataModule EndEvent
            fireScriptEvent(1003, this);
            cat.info("Datamodule-Binding Complete.");

            bindingSuccess = true;
            return bindModule;
        } catch (OZBindException e) {
            // Clears cache data and resets bindingSuccess before rethrowing. Other exception types
            // skip this cleanup but still pass through the finally block.
            onBindingFailure();
            throw e;
        }
        finally{
            // freeSets skips the parameter set, which is then closed in the loop below. Everything
            // is set to null even on success, so after this call lookups and a second binding have
            // no arrays to read.
            freeSets(this.dataSetArray); // Parameter set은 여기서 닫지 않는다.
            freeStores(this.dataStoreArray);
            // parameter field closing 처리
            for (int i = 0; null != this.dataSetArray && i < this.dataSetArray.length; i++) {
                if (this.dataSetArray[i] instanceof OZParameterSet)
                    closeSet(this.dataSetArray[i]);
            }
            if (null != scriptModule)
                scriptModule.release();

            dataSetArray = null;
            dataStoreArray = null;
            actionArray = null;
            dataStores = null;
            dataSets = null;
            multiDataSets = null;
            actions = null;
            scriptModule = null;
        }
    }

    /**
     * @param confManager DBConnectionManager
     * @param parameters Parameter[]
     * @param storage OZDataOutputStream
     * @return IDataModule
     * @throws OZBindException
     */
  public IDataModule getBCDataModule(DBConnectionManager confManager, Parameter[] parameters,
                                      OZDataOutputStream storage) throws OZBindException {

        OZField[] paramFields = getParameterSet().getDataFields();
        for(int j=0; j < parameters.length; j++){
            for(int i=0; i < paramFields.length; i++){
                if(parameters[j].name.equalsIgnoreCase(paramFields[i].getFieldName())){
                    parameters[j].isEncrypt = paramFields[i].IsEncrypt();
                    break;
                }
            }
        }

        try {
            parameters = ResourceManager.getInstance().getSecurityPolicyManagerEx().applySecurityPolicy(cat, this.http_request, parameters);
        }
        catch (OZCPException ex){
            cat.warn(ex.getMessage());// 주의: 예외는 throw 해서는 안된다.
        }

      java.util.Hashtable ht = new java.util.Hashtable();
      for (int i = 0; i < parameters.length; i++)
          if (parameters[i].value == null)
              ht.put(parameters[i].name, new String(""));
          else
              ht.put(parameters[i].name, parameters[i].value);

      return getBCDataModule(confManager, ht, storage);
  }


    /**
     * @param confManager DBConnectionManager
     * @param parameters Parameter[]
     * @param invalidSetNames String[]
     * @param storage OZDataOutputStream
     * @return IDataModule
     * @throws OZBindException
     */
    public IDataModule getBCDataModule(DBConnectionManager confManager, Parameter[] parameters, String[] invalidSetNames,
                                      OZDataOutputStream storage) throws OZBindException {

        OZField[] paramFields = getParameterSet().getDataFields();
        for(int j=0; j < parameters.length; j++){
            for(int i=0; i < paramFields.length; i++){
                if(parameters[j].name.equalsIgnoreCase(paramFields[i].getFieldName())){
                    parameters[j].isEncrypt = paramFields[i].IsEncrypt();
                    break;
                }
            }
        }

        try {
            parameters = ResourceManager.getInstance().getSecurityPolicyManagerEx().applySecurityPolicy(cat, this.http_request, parameters);
        }
        catch (OZCPException ex){
            cat.warn(ex.getMessage());// 주의: 예외는 throw 해서는 안된다.
        }

        java.util.Hashtable ht = new java.util.Hashtable();
      for (int i = 0; i < parameters.length; i++)
          if (parameters[i].value == null)
              ht.put(parameters[i].name, new String(""));
          else
              ht.put(parameters[i].name, parameters[i].value);

      if (invalidSetNames != null) {
          for (int i = 0 ; i < invalidSetNames.length ; i++) this.SetInvalidSet(invalidSetNames[i]);
      }

      return getBCDataModule(confManager, ht, storage);
    }

	/**
	 * Storage 로 바인딩 결과를 기록하는 BCDataModule
	 * @param confManager The connection manager of JDBC
	 * @param ht Paramter Hashtable
	 * @param storage OZDataOutputStream
	 * @return DataModule object (IDataModule interface)
	 * @throws OZBindException
	 */
	public IDataModule getBCDataModule(DBConnectionManager confManager,
									   Hashtable ht,
									   OZDataOutputStream storage) throws
		OZBindException {
		parameterTable = ht;
		dbConnMgr = confManager;

		try {
			fireScriptEvent(1002, this);

			cat.info("Start Datamodule-Binding.");

			try {
				bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.
					GetDataModuleType(this.cacheType));
				// Unlike the batch path, real-time caching settings and the concurrent flag are
				// applied before anything is bound.
				bindModule.SetRTNotCaching(rtNotCaching);
				bindModule.SetConcurrentFlag();
				// The parameter set is written to storage before any store is initialised.
				getParameterSet().BindRealTimeReport(bindModule, storage);
					// Gives the module a fixed address name with Address.DEFAULT_VERSION;
					// WriteAddress later writes it to storage.
					bindModule.GetAddress().SetAddress("OZBINDEDDATAMODULE",Address.DEFAULT_VERSION,"",0);
			} catch (java.io.IOException e) {
				throw ExceptionFactory.createBindException(10101001,
						  null, "Fail to create data module: " + e.getMessage());
			}

			// DataStores
			int storeCount = this.dataStoreArray.length;
			for (int i = 0; i < storeCount; i++) {
				fireScriptEvent(2001,
								this.dataStoreArray[i]);
				this.dataStoreArray[i].init();
				bindModule.addDBSessionID(this.dataStoreArray[i].
										  getDBSessionID());
				fireScriptEvent(2006,
								this.dataStoreArray[i]);
			}

			// DataSets
			int dataSetCount = this.dataSetArray.length;
            // One handler gives every set a group ID; each set is cast to OZAbstractDataSet for
            // this.
            IDHandler idHandler = new IDHandler();
			// Starts at 0, so here the parameter set is also initialised and gets event 3001,
			// unlike in the Hashtable overload.
			for (int i = 0; i < dataSetCount; i++) {
				fireScriptEvent(3001,
								this.dataSetArray[i]);
				this.dataSetArray[i].init();
                ((OZAbstractDataSet)this.dataSetArray[i]).SetGrpID(idHandler.GetSetGrpID());
			}
			try {
				// Each marker byte goes to both storage and the real-time cache, so the two
				// streams stay aligned: 16 followed by the address opens the stream, 20 precedes
				// each set name, and 21 closes it.
				storage.writeByte(16);
				bindModule.WriteRTCacheByte((byte) 16);
				bindModule.WriteAddress(storage);
				bindModule.WriteRTCacheAddress();
				// check[i] records which sets already had a name record written, so the second
				// pass does not dummy-bind them.
				boolean check[] = new boolean[dataSetCount];
				java.util.Arrays.fill(check,false);
				for (int i = 0; i < dataSetCount; i++) {
					if (this.dataSetArray[i].isMaster() && this.dataSetArray[i].getState() == 0) {
						this.dataSetArray[i].BindRealTimeReport(bindModule, storage);
					}
					// A name record is written for every set that is not invalid and is either a
					// master or already has a non-zero state. For example, a non-master detail
					// with state 0 gets no record here and is dummy-bound below, while an invalid
					// set gets neither.
					if(!IsInvalidSet(this.dataSetArray[i].getName()) && (this.dataSetArray[i].isMaster() || this.dataSetArray[i].getState() != 0)) {
					    check[i] = true;
						storage.writeByte(20);
						storage.writeUTF2(this.dataSetArray[i].getName());
						bindModule.WriteRTCacheByte((byte) 20);
						bindModule.WriteRTCacheUTF(this.dataSetArray[i].getName());
					}
				}
				for (int i = 0; i < dataSetCount; i++) {
					if (!check[i] && !IsInvalidSet(this.dataSetArray[i].getName())) {
						this.dataSetArray[i].dummyBindRealTime(bindModule, storage);
					}
				}
			} catch (java.io.IOException e) {
				throw ExceptionFactory.createBindException(
							10101002,
							null,
							"Fail to create data module: " + e.getMessage());
			}
			try {
				// Flushes the closing marker so storage holds the full stream before the end
				// events fire.
				storage.writeByte(21);
				storage.flush();
				bindModule.WriteRTCacheByte((byte) 21);
			} catch (java.io.IOException e) {
				throw ExceptionFactory.createBindException(
							10101002,
							null,
							"Fail to create data module: " + e.getMessage());
			}

			fireSetEndEvents(this.dataSetArray);
			// Store
			fireStoreEndEvents(this.dataStoreArray);

			fireScriptEvent(1003, this);
			cat.info("Datamodule-Binding Complete.");

			bindingSuccess = true;
			return bindModule;
		} catch (OZBindException e) {
			onBindingFailure();
			throw e;
		}
		finally {

			freeSets(this.dataSetArray); // Parameter set은 여기서 닫지 않는다.
			freeStores(this.dataStoreArray);
			// parameter field closing 처리
			for (int i = 0; null != this.dataSetArray &&
							i < this.dataSetArray.length; i++) {
				if (this.dataSetArray[i] instanceof OZParameterSet)
					closeSet(this.dataSetArray[i]);
			}

			if (null != scriptModule)
				scriptModule.release();

			dataSetArray = null;
			dataStoreArray = null;
			actionArray = null;
			dataStores = null;
			dataSets = null;
			multiDataSets = null;
			actions = null;

			scriptModule = null;
		}
	}



	/**
	 * Always throws, whatever the arguments.
	 */
	public final HCDataModule getHCDataModule(DBConnectionManager confManager,
			 Hashtable ht) throws OZBindException {

		throw ExceptionFactory.createBindException("unsupported");
	}

	/**
	 * Gives "" for parameters passed with a null value and null for names not in the table.
	 */
	public final String getParameterValue(String name) {
            return (String) parameterTable.get(name);
	}

	public final DBConnectionManager getDBConnMgr() {
		return dbConnMgr;
	}

	public void setDBConnMgr(DBConnectionManager conMgr) {
		dbConnMgr = conMgr;
	}

	/**
	 * Linear, case-sensitive search; the first set with the name wins, and null means no match.
	 */
	public final OZDataSet getDataSet(String dataSetName) {
	    int number = dataSetArray.length;
	    for (int i = 0; i < number; i++) {
	      if (dataSetArray[i].getName().equals(dataSetName))
		  return dataSetArray[i];
	    }
        return null;
	}

	public final OZAction getAction(String actionName) {
	    int number = actionArray.length;
	    for (int i = 0; i < number; i++) {
	      if( actionArray[i].getName().equals(actionName))
		  return actionArray[i];
	    }
        return null;
	}

	public final OZDataStore getDataStore(String dataStoreName) {
		int number = dataStoreArray.length;
      for (int i = 0; i < number; i++) {
          if(dataStoreArray[i].getName().equals(dataStoreName))
			return dataStoreArray[i];
      }
      return null;
	}

	/**
	 * Index 0 is always the parameter set, because addDataSet inserts it there.
	 */
	public final OZDataSet getParameterSet() {
		return dataSetArray[0];
	}

	public final OZDataModule getDataModule() {
		return (OZDataModule) this;
	}

	/**
	 * Each failure is logged and its message returned in place of a value: no such set, a set
	 * whose state is still 0, no such field, or a field that isParametable rejects. A field that
	 * passes all checks is read through getStringFromSession.
	 */
	public String getString(String dataSetName, String dataFieldName) {
        OZDataSet dataSet = getDataSet(dataSetName);
        if (dataSet == null) {
        	String message = "[DataSet Name : " + dataSetName + "] Can't find this dataset.";
			this.cat.error(message);
        	return message;
        } else if (dataSet.getState() == 0) {
        	String message = "[DataSet Name : " + dataSetName + "] This dataset is not bound yet. So fields of this set can't be used as parameter.";
			this.cat.error(message);
        	return message;
        }
		OZField dataField = dataSet.getField(dataFieldName);
        if (dataField == null) {
        	String message = "[Field Name : " + dataSetName + "." + dataFieldName + "] Can't find this field.";
			this.cat.error(message);
        	return message;
        } else if (!dataField.isParametable()) {
        	String message = "[Field Name : " + dataSetName + "." + dataFieldName + "; Type : " + (ResultSetMetaSkeleton.typeName(dataField.getFieldType())) + "] This type field can't be used as parameter.";
			this.cat.error(message);
        	return message;
		}
        try {
            return dataField.getStringFromSession();
        }
        catch (OZBindException ex){
        	String message = "Fail to read field value. : " + ex.getMessage();
			this.cat.error(message);
            return message;
        }
	}

	/**
	 * Returns 0 when either the set or the field is missing, after logging which one.
	 */
	public int getType(String dataSetName, String dataFieldName) {
		// dataSet 을 찾고, dataField 을 찾는다.
		OZDataSet dataSet = getDataSet(dataSetName);
		if (dataSet == null) {
            this.cat.error("There is no dataset has name '" + dataSetName + "'");
			return 0;
		}
		OZField dataField = dataSet.getField(dataFieldName);
		if (dataField == null) {
            this.cat.error("There is no field has name '" + dataFieldName + "'");
			return 0;
		}
		return dataField.getFieldType();
	}

	/**
	 * These four methods return fixed values whatever their arguments.
	 */
	public Object getData(String dataSetName, String dataFieldName) {
		return null;
	}

	public boolean reset(String dataSetName) {
		return false;
	}

	public boolean next(String dataSetName) {
		return false;
	}

	public boolean rewind(String dataSetName) {
		return false;
	}


	//////////////////////////////////////////////////////////////////////////////////////
	// Master Detail Binding Applying
	//////////////////////////////////////////////////////////////////////////////////////


  public IDataModule getBCDataModule(DBConnectionManager confManager, String processID, int maxRow, MasterParamList[] input, Parameter[] parameters) throws OZBindException {

      java.util.Hashtable ht = new java.util.Hashtable();
	  for(int i=0; i < parameters.length; i++){
		  if ( parameters[i].value == null )
			  ht.put(parameters[i].name, new String(""));
		  else
			  ht.put(parameters[i].name, parameters[i].value);
	  }

	  // These parameters do not pass through the security policy, unlike the Parameter[]
	  // overloads.
	  parameterTable = ht;
	  dbConnMgr = confManager;

	  fireScriptEvent(1002, this);

	  OZDataSet targetDataSet = null;
	  OZDataStore targetDataStore = null;

      try {
        try{
          bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(this.cacheType));
        }
        catch(java.io.IOException e){
          throw ExceptionFactory.createBindException("Fail to create data module: " + e.getMessage());
        }


        if(input.length > 0) applyMasterParams(getParameterSet(), input[0]);

        targetDataSet = getDataSet(processID);
        if(targetDataSet == null) throw ExceptionFactory.createBindException("threre is not such a [" + processID + "] data set.");
        targetDataStore = targetDataSet.getDataStore();
        // DataStore
        fireScriptEvent(2001, targetDataStore);
        targetDataStore.init();
        fireScriptEvent(2006, targetDataStore);

        fireScriptEvent(3001, targetDataSet);
        targetDataSet.init();

        int paramCnt = 1;
        for (int i = 1; i < dataSetArray.length; i++) {
        	if(input == null || input.length == 0){
        		applyMasterParams(this.dataSetArray[i], null);
        	}
        	else{
                applyMasterParams(this.dataSetArray[i], input[paramCnt++]);
        	}
        }

        // Runs after all master parameters are applied, so the target sees them.
        targetDataSet.BindBatchApplication(bindModule);

        // dataset end event
        fireSetEndEvent(targetDataSet);
        fireStoreEndEvent(targetDataStore);

        fireScriptEvent(1003, this);
        bindingSuccess = true;

      }
      catch(OZBindException e){
        onBindingFailure();
        throw e;
      }
      finally {
          closeSet(targetDataSet);
          freeStore(targetDataStore);
          if(null != scriptModule) scriptModule.release();

          dataSetArray = null;
          dataStoreArray = null;
          actionArray = null;
          dataStores = null;
          dataSets = null;
          multiDataSets = null;
          actions = null;
          parameterTable = null;
          scriptModule = null;
      }
      // Reached only when no exception escaped; the finally block has already cleared the
      // collections and parameterTable.
      return this.bindModule; //Binded DataModule
    }

  /**
   * Real-time binding of one set, named by processID. When the target is a pivoting set its source
   * set is treated as master; when its store is an OZShadowDataStore the subject set is, and that
   * one takes over if both apply. The master's store and set are initialised before the target.
   */
  public IDataModule getBCDataModule(DBConnectionManager confManager, String processID, int maxRow, MasterParamList[] input, Parameter[] parameters, OZDataOutputStream storage) throws OZBindException {
      java.util.Hashtable ht = new java.util.Hashtable();
	  for(int i=0; i < parameters.length; i++){
		  if ( parameters[i].value == null )
			  ht.put(parameters[i].name, new String(""));
		  else
			  ht.put(parameters[i].name, parameters[i].value);
	  }

	  parameterTable = ht;
	  dbConnMgr = confManager;

	  fireScriptEvent(1002, this);

      OZDataSet master = null; // if target set has master set
      OZDataStore masterStore = null;// store of master set

      OZDataSet targetSet = this.getDataSet(processID);
      OZDataStore targetSetStore =  targetSet.getDataStore();
      if (targetSet instanceof OZPivotingSet) {
          master = this.getDataSet(((OZPivotingSet)targetSet).getSourceSetName());
          masterStore = master.getDataStore();
      }
      if (targetSetStore instanceof OZShadowDataStore) {
          master = this.getDataSet(((OZShadowDataStore)targetSetStore).getSubjectSetName());
          masterStore = master.getDataStore();
      }

	  OZDataSet targetDataSet = null;
	  OZDataStore targetDataStore = null;

      try {
        try{
          bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(this.cacheType));
          bindModule.SetRTNotCaching(this.rtNotCaching);
          bindModule.SetConcurrentFlag();
        }
        catch(java.io.IOException e){
          throw ExceptionFactory.createBindException(10101001, null, "Fail to create data module: " + e.getMessage());
        }



        if (masterStore != null) {
            // DataStore
            fireScriptEvent(2001, masterStore);
            masterStore.init();
            fireScriptEvent(2006, masterStore);
            fireScriptEvent(3001, master);
            master.init();
        }

        if(input.length > 0) applyMasterParams(getParameterSet(), input[0]);

        targetDataSet = getDataSet(processID);
        if(targetDataSet == null) throw ExceptionFactory.createBindException(10101003, null, "threre is not such a [" + processID + "] data set.");
        targetDataStore = targetDataSet.getDataStore();
        // DataStore
        fireScriptEvent(2001, targetDataStore);
        // The target's store is initialised and its DB session registered only when there is no
        // master store.
        if ( masterStore == null ) {	// 같은 store를 처리하는 경우
            targetDataStore.init();
            // Add database connections.
            bindModule.addDBSessionID(targetDataStore.getDBSessionID());
    	}
        fireScriptEvent(2006, targetDataStore);

        fireScriptEvent(3001, targetDataSet);
        targetDataSet.init();

        // bind master params to target set's parents
        Vector targetSetParents = new Vector();
        String parentSetName = targetDataSet.getMasterSetName();
        while (parentSetName != null && parentSetName.length() > 0) {
            String searchSetName = parentSetName;
            parentSetName = null;
            for (int i = 0; i < dataSetArray.length; i++) {
                if (dataSetArray[i].getName().equals(searchSetName)) {
                    targetSetParents.add(dataSetArray[i]);
                    parentSetName = dataSetArray[i].getMasterSetName();
                    break;
                }
            }
        }
        int parentSize = targetSetParents.size();
        // Only ancestors that share the target's store get parameters, indexed from the far end:
        // for [B, A], B takes input[2] and A takes input[1].
        for (int i = 0; i < parentSize; i++) {
            OZDataSet dset = (OZDataSet)targetSetParents.get(i);
            OZDataStore store = dset.getDataStore();
            if (input != null && store == targetDataStore) {
                if (input != null){
                    applyMasterParams(dset, input[parentSize-i]);
                }
            }
        }

        try
        {
            // Same stream opening as the report path: marker 16 and the address, each mirrored
            // into the real-time cache.
            storage.writeByte(16);
            bindModule.WriteRTCacheByte((byte) 16);
            bindModule.WriteAddress(storage);
            bindModule.WriteRTCacheAddress();
        }
        catch(java.io.IOException e)
        {
          throw ExceptionFactory.createBindException(10101002, null, "Fail to create data module: " + e.getMessage());
        }

        targetDataSet.BindRealTimeApplication(bindModule, storage);
        try {
            // Writes the target's name record and the closing marker, then flushes, before the end
            // events fire.
            storage.writeByte(20);
            storage.writeUTF2(targetDataSet.getName());
            storage.writeByte(21);
            storage.flush();
            bindModule.WriteRTCacheByte((byte) 20);
            bindModule.WriteRTCacheUTF(targetDataSet.getName());
            bindModule.WriteRTCacheByte((byte) 21);
        } catch (java.io.IOException e) {
            throw ExceptionFactory.createBindException(10101002, null, "Fail to create data module: " + e.getMessage());
        }

        // dataset end event
        fireSetEndEvent(targetDataSet);
        fireStoreEndEvent(targetDataStore);
        // Both end helpers return at once on null, so this is harmless when there is no master.
        fireSetEndEvent(master);
        fireStoreEndEvent(masterStore);

        fireScriptEvent(1003, this);

        bindingSuccess = true;
      }
      catch(OZBindException e){
        onBindingFailure();
        throw e;
      }
      finally {
          closeSet(targetDataSet);
          freeStore(targetDataStore);
          closeSet(master);
          freeStore(masterStore);
          if(null != scriptModule) scriptModule.release();

          dataSetArray = null;
          dataStoreArray = null;
          master = null;
          masterStore = null;
          actionArray = null;
          dataStores = null;
          dataSets = null;
          multiDataSets = null;
          actions = null;
          parameterTable = null;
          scriptModule = null;
      }
      return this.bindModule; //Binded DataModule
    }

    /**
     * 파라미터 문자열들을 파싱하여 함수형 파라미터를 paramHashTable 에 등록한다.
     * @param paramStrings OZLinkedList
     * @param defaultFunctionNames OZLinkedList
     * @throws ParameterParserException
     */
    public void SetParams(OZLinkedList paramStrings, OZLinkedList defaultFunctionNames) throws ParameterParserException {
        try {
            ParameterParser parser = new ParameterParser(getParameterFlag(), ".");
            for (int i = 0; i < paramStrings.size(); i++) {
                ParseResult[] results = parser.parseLenient((String) paramStrings.get(i));
                if (results == null) continue;
                for (int j = 0; j < results.length; j++) {
                    if (results[j].getKind() == 1) continue;
                    if (results[j].getKind() == 2) {
                        String functionName = results[j].getFunctionName();
                        if (functionName == null)
                            functionName = (String) defaultFunctionNames.get(i);
                        String functionArgument = results[j].getFunctionArgument();
                        // 마지막 ',' 뒤의 인자는 제외한다.
                        int commaIndex = functionArgument.lastIndexOf(',');
                        if (commaIndex > 0)
                            functionArgument = functionArgument.substring(0, commaIndex);
                        paramHashTable.put(new String(functionName + "#" + functionArgument), new Integer(0));
                    } else {
                        cat.error("[SetParams]: ERROR");
                    }
                }
            }
        } catch (Exception ex) {
            throw new ParameterParserException(ex.getMessage());
        }
    }

    public Hashtable GetParamHashTable() {
        return paramHashTable;
    }

    /**
     * Null names are never invalid; other names match exactly.
     */
    public boolean IsInvalidSet(String setName) {
        if (setName == null) return false;
        if ((Integer) invalidSets.get(setName) == null) return false;
        return true;
    }

    /**
     * Looks the name up in dataSetArray, so endLoading must have run; the source set of a pivoting
     * set is excluded along with it.
     */
    public void SetInvalidSet(String setName) {
        // pivoting set 이면 소스 set 도 함께 제외한다.
        if (getDataSet(setName) instanceof OZPivotingSet)
            invalidSets.put(((OZPivotingSet) getDataSet(setName)).getSourceSetName(), new Integer(0));
        invalidSets.put(setName, new Integer(0));
    }

    /**
     * Entries with a max row of 0 are ignored. Every matching entry is applied, so when a name
     * appears twice the later non-zero value wins. Every set is cast to OZAbstractDataSet.
     */
    public void SetMaxRows(MaxRowsOfSet[] maxRows) {
        for (int i = 0; i < dataSetArray.length; i++) {
            for (int j = 0; j < maxRows.length; j++) {
                if (maxRows[j].GetSetName().equals(((OZAbstractDataSet) dataSetArray[i]).getName()) && maxRows[j].GetMaxRow() != 0)
                    ((OZAbstractDataSet) dataSetArray[i]).setMaxRow(maxRows[j].GetMaxRow());
            }
        }
    }

    public void setCacheType(int type) {
        this.cacheType = type;
    }

	/**
	 * Passed to bindModule in the real-time binding paths.
	 */
	private boolean rtNotCaching = false;
	public HttpServlet http_servlet;
	/**
	 * Passed to the security policy manager each time parameters are filtered.
	 */
	public HttpServletRequest http_request;

	public void SetRTNotCaching(boolean flag) {
		rtNotCaching = flag;
	}

  /**
   * @param parameters 등록할 파라미터들
   */
	public final void setParameter(Parameter[] parameters) throws OZBindException{
    try {
        parameters = ResourceManager.getInstance().getSecurityPolicyManagerEx().applySecurityPolicy(cat, this.http_request, parameters);
    }
    catch (OZCPException ex){
        cat.warn(ex.getMessage());// 주의: 예외는 throw 해서는 안된다.
    }

      java.util.Hashtable ht = new java.util.Hashtable();
    for (int i = 0; i < parameters.length; i++)
        if (parameters[i].value == null)
            ht.put(parameters[i].name, new String(""));
        else
            ht.put(parameters[i].name, parameters[i].value);
		parameterTable = ht;
	}//end of setParameter

	protected final Hashtable getParameters() {
		return parameterTable;
	}

    /** 데이타 모듈 정보를 Print */
    @Override
    public void PrintInfo(java.io.PrintStream out) {
        out.println("<<OZDataModuleImpl Info>>");
        out.println("from designer: " + fromDesigner);
        out.println("parameter flag: " + parameterFlag);
        out.println("_dataStore size: " + dataStores.size());
        out.println("_dataSet size: " + dataSets.size());
        out.println("***----- param hash table info -----***");
        out.println("Collection: " + paramHashTable.toString());
        out.println("<</OZDataModuleImpl Info>>");
        out.println();
        out.flush();
    }

    /**
     * Set true at the end of a successful binding and false by onBindingFailure.
     */
    private boolean bindingSuccess = false;
    /**
     * This method is called after finished a data binding method(getBCDatamodule)
     * @return <code>true</code> : Succes data binding, <code>false</code> : Failure
     */
    public boolean IsBindingSuccess() {
        return bindingSuccess;
    }

    /**
        * 바인딩 작업이 실패했을 때 처리작업이 필요할 때 이 method를 사용한다.
        * 바인딩 작업에 실패했다함은, DataModule Cache 작업이 실패한 것을 말한다.
        * 데이터 모듈 처리시 발생한 캐쉬데이터를 삭제하는 처리를 한다.
        */
       private final void onBindingFailure(){
           String message = "Binding Job Failure - ";
           try {
               if(null != bindModule){
                   bindModule.CleanUpHiddenSet();
                   bindModule.CleanUp();
                   message += "Removed cache data.";
               }
               else {
                   message += "There's no cache data.";
               }
           } catch(java.io.IOException ex){
           		message += "Failed to remove cache data;" + ex.getMessage();
           }
           bindingSuccess = false;
           this.cat.error(message);
       }

    /**
     * JavaScript실행시 필요한 스크립트 모듈. 생성후 createScript()가 한번 이상 호출되어야 자바스크립트가 동작한다.
     */
    private OZScriptModule scriptModule = null;
    /**
     * Replaces the module made in the constructor; endLoading creates the script only if
     * isScriptLoad reports a loaded script.
     */
    public void setScriptModule(OZScriptModule scriptModule){
        this.scriptModule = scriptModule;
    }

    public OZScriptModule getScriptModule(){
        return this.scriptModule;
    }

    /**
     * Any Throwable is swallowed so that the cleanup in finally blocks carries on with the
     * remaining sets.
     */
    private final void closeSet(OZDataSet dSet){
        if(null == dSet) return;
        try { dSet.close();}catch(Throwable thrb){}
    }

    /**
     * Swallows any Throwable for the same reason as closeSet.
     */
    private final void freeStore(OZDataStore dStore){
        if(null == dStore) return;
        try { dStore.free(); } catch(Throwable thrb) {}
    }

    /**
     * Null sets are skipped; an OZCPException becomes a bind exception with code 25001000 carrying
     * the set name.
     */
    private final void fireSetEvent(OZDataSet targetSet, int eventID) throws OZBindException{
        if(null == targetSet){
            return;
        }
        try {
            fireScriptEvent(eventID, targetSet);
        }catch(OZCPException ex){
            throw ExceptionFactory.createBindException(25001000, targetSet.getName(), ex.getMessage());
        }
    }

    /**
     * Fires event 3002 for one set; null is skipped and errors are converted as in fireSetEvent.
     */
    private final void fireSetEndEvent(OZDataSet dSet) throws OZBindException{
        if(null == dSet){
            return;
        }
        try {
            fireScriptEvent(3002, dSet);
        }catch(OZCPException ex){
            throw ExceptionFactory.createBindException(25001000, dSet.getName(), ex.getMessage());
        }
    }

    /**
     * Fires event 2002 for one store, with the same null and error handling.
     */
    private final void fireStoreEndEvent(OZDataStore dStore)  throws OZBindException{
        if(null == dStore){ return;}
        try {
            fireScriptEvent(2002, dStore);
        }catch(OZCPException ex){
            throw ExceptionFactory.createBindException(25001000, dStore.getName(), ex.getMessage());
        }
    }

    private final void fireSetEndEvents(OZDataSet[] dSet)  throws OZBindException{
        for(int i = 0; null != dSet && i < dSet.length; i++){
            fireSetEndEvent(dSet[i]);
        }
    }

    private final void fireStoreEndEvents(OZDataStore[] dStore)  throws OZBindException{
        for(int i = 0; null != dStore && i < dStore.length; i++){
            fireStoreEndEvent(dStore[i]);
        }
    }

    /**
     * Skips OZParameterSet, which the binding paths close on their own.
     */
    private final void freeSets(OZDataSet[] dSet){
        for(int i = 0; null != dSet && i < dSet.length; i++){
            if ( dSet[i] instanceof OZParameterSet )
				continue;

            closeSet(dSet[i]);
        }
    }

    private final void freeStores(OZDataStore[] dStore){
        for(int i = 0; null != dStore && i < dStore.length; i++){
            freeStore(dStore[i]);
        }
    }

    /** Dispatches event to JavaScript */
    public boolean fireScriptEvent(int eventID, OZComponent component) throws OZBindException {
        boolean result = false;
        try {
            if(scriptModule != null) result = scriptModule.executeScriptEvent(eventID, component.getName(), component);
        } catch (OZJavaScriptException ex) {
                ////////////////////////////
                // Java Script Log는 ERROR Level로 출력해서 Log만 남기고 오류 발생시 중지되지 않도록 한다.
                cat.error("<"+component.getName()+"> Java Script "+Event.getEventDescription(eventID)+" error :"+ex.getMessage());
        }catch(OZCPException ex){
            throw ExceptionFactory.createBindException(25001000, component.getName(), ex.getMessage());
        }
        return result;
    }


     /**
      * This method is for the querydesigner.<br>
      * Releases the module's resources after binding if releaseResources is true.
      *
      * @param confManager DBConnectionManager
      * @param setName String
      * @param maxRows int
      * @param parameters OZAttributeList
      * @param outFields Object[]
      * @param releaseResources boolean
      * @return IDataModule
      * @throws OZBindException
      */
     public IDataModule getQDDataModule(DBConnectionManager confManager, String setName, int maxRows, OZAttributeList parameters, Object[] outFields, boolean releaseResources) throws OZBindException{
                 if (null == parameters){
                 throw ExceptionFactory.createBindException("Illegal parameters values - must not be null");
                 }

        OZDataSet targetSet = null;
        OZDataStore store = null;

        this.dbConnMgr = confManager;

         fireScriptEvent(1002, this);


         // set paramter
        this.setParameters(parameters);
        this.setCacheType(DMConst.DM_SERVER_USE_MEMORY); // 바인딩 환경을 캐시모드로 전환.

        try{
        targetSet = this.getDataSet(setName);
        if(targetSet == null) throw ExceptionFactory.createBindException("there is not such a [" + setName + "] data set.");
        store = targetSet.getDataStore();
        fireScriptEvent(2001, store);
        store.init();
        fireScriptEvent(2006, store);

        // Applied before init, so the set starts with this row limit.
        targetSet.setMaxRow(maxRows);

        fireScriptEvent(3001, targetSet);
        targetSet.init();
        // Dynamic field 설정
        targetSet.setDynamicFieldLoading(true);



        try {
            bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(this.cacheType));
        }
        catch (java.io.IOException e) {
            throw ExceptionFactory.createBindException("Fail to create data module: " +e.getMessage());
        }

        targetSet.BindBatchApplication(bindModule);

        outFields[0] = targetSet.getDataFields();


         // dataset end event
        fireSetEndEvent(targetSet);
        fireStoreEndEvent(store);

         fireScriptEvent(1003, this);
         bindingSuccess = true;
        }
        catch(OZBindException e){
            onBindingFailure();
            throw e;
        }
        finally{
            closeSet(targetSet);
            freeStore(store);
            if(releaseResources){
                if(null != scriptModule) scriptModule.release();
                dataSetArray = null;
                dataStoreArray = null;
                actionArray = null;
                dataStores = null;
                dataSets = null;
                multiDataSets = null;
                actions = null;
            }
        }
        return this.bindModule;
    }

   /**
    *
    * @param confManager DBConnectionManager
    * @param setName String
    * @param maxRows int
    * @param parameters OZAttributeList
    * @param values OZAttributeList
    * @param outFields Object[]
    * @param releaseResources boolean
    * @return IDataModule
    * @throws OZBindException
    */
  public IDataModule getQDDataModule(DBConnectionManager confManager, String setName, int maxRows, OZAttributeList parameters, OZAttributeList values, Object[] outFields, boolean releaseResources) throws OZBindException {
    if ( (null == parameters)||(values == null) ){
        throw ExceptionFactory.createBindException("Illegal parameters values - must not be null");
    }

    OZTransactionSet targetSet = null;
    OZDataStore store = null;

    this.dbConnMgr = confManager;
    fireScriptEvent(1002, this);

    // set paramter
    this.setParameters(parameters);
    this.setCacheType(DMConst.DM_SERVER_USE_MEMORY);

    try{
      targetSet = this.getTransactionSet(setName);

      // define transaction set parameter
      ArrayList paramters = targetSet.getParamters();
      for(int j=0; j < values.size(); j++){
        // 키의 앞 6글자 prefix 를 떼어낸다.
        String defaultParameterName = values.getKey(j).substring(6);

        String parameterValue = values.getValue(j);
        for(int k=0; k < paramters.size(); k++){
          OZTransactionParameter param = (OZTransactionParameter)paramters.get(k);
          if(param.getName().equals(defaultParameterName))
            param.setValue(parameterValue);
        }
      }

      if(targetSet == null) throw ExceptionFactory.createBindException("there is not such a [" + setName + "] data set.");
      store = targetSet.getDataStore();
      fireScriptEvent(2001, store);
      store.init();
      fireScriptEvent(2006, store);

      targetSet.setMaxRow(maxRows);

      fireScriptEvent(7001, targetSet);
      targetSet.init();

      targetSet.setDynamicFieldLoading(true);

      try {
          bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(this.cacheType));
      }
      catch (java.io.IOException e) {
          throw ExceptionFactory.createBindException("Fail to create data module: " +e.getMessage());
      }
      if(targetSet.getTransactionType() == OZTransactionSet.ROW_UPDATE){
      }
      targetSet.BindBatchApplication(bindModule);

      fireScriptEvent(7004, targetSet);

      outFields[0] = targetSet.getDataFields();

      fireSetEvent(targetSet, 7002);
      fireStoreEndEvent(store);
      fireScriptEvent(1003, this);
      bindingSuccess = true;
    }
    catch(OZBindException e){
      onBindingFailure();
      throw e;
    }
    finally {
        closeSet(targetSet);
        freeStore(store);
        if(releaseResources){
            if(null != scriptModule)
                scriptModule.release();
            dataSetArray = null;
            dataStoreArray = null;
            actionArray = null;
            dataStores = null;
            dataSets = null;
            multiDataSets = null;
            actions = null;
        }
    }
    return this.bindModule;
  }

  /**
   * Works in two passes. The first splits the list by namespace, maps an empty namespace to the
   * parameter set, builds Parameter arrays with encryption flags from existing fields, filters
   * them through the security policy and stores them by set name. The second writes each value
   * into its field, creating a VARCHAR field when one is missing, and copies the parameter set's
   * raw pairs into parameterTable.
   */
  public void setParameters(OZAttributeList parameters) throws OZBindException {
    OZAttributeList parametersArray[] = parameters.split();
    OZAttributeList parametrer = null;
    OZField dataField = null;

      Parameter[] params = null;
      java.util.Hashtable allParams = new Hashtable();
      // One OZCPException ends this first pass for all remaining sets; it is only logged, and
      // those sets then have no filtered array.
      try{
      // 모든 데이타셋 분리 및 동등처리
      for(int i=0; i < parametersArray.length; i++){
          parametrer = parametersArray[i];

          if(parametrer.length() <= 0) continue;

          // Set Name
          String setName = parametrer.getNamespace();
          if ( StringUtil2.isNullOrEmpty(setName) ){
              setName = this.getParameterSet().getName();
          }

          OZAbstractDataSet set = (OZAbstractDataSet) this.getDataSet(setName);
          if ( null == set ) {
              this.cat.error("Illegal data set name : "+setName);
              continue;
          }

          int valueCount = parametrer.size();
          params = new Parameter[valueCount];
          for(int j=0; j < valueCount; j++){
            dataField = set.getField(parametrer.getKey(j));
            params[j] = new Parameter();
            params[j].name = parametrer.getKey(j);
            params[j].value = parametrer.getValue(j);
            if ( dataField != null )
                params[j].isEncrypt = dataField.IsEncrypt();
          }
          params = ResourceManager.getInstance().getSecurityPolicyManagerEx().applySecurityPolicy(cat, this.http_request, params);
          allParams.put(setName, params);
      }
      }
      catch (OZCPException ex){
          cat.warn(ex.getMessage());// 주의: 예외는 throw 해서는 안된다.
      }

      for(int i=0; i < parametersArray.length; i++){
          parametrer = parametersArray[i];

          if(parametrer.length() <= 0) continue;

          // Set Name
          String setName = parametrer.getNamespace();
          if ( StringUtil2.isNullOrEmpty(setName) ){
              setName = this.getParameterSet().getName();
          }

          OZAbstractDataSet set = (OZAbstractDataSet) this.getDataSet(setName);
          if ( null == set ) {
              this.cat.error("Illegal data set name : "+setName);
              continue;
          }

          boolean createField = false;
          int valueCount = parametrer.size();
          for(int j=0; j < valueCount; j++){
                              dataField = set.getField(parametrer.getKey(j));
                              if(dataField == null){
                                  createField = true;
                                  // The parameter set gets OZParameterField objects and any other
                                  // set gets OZBasicDataField, both typed VARCHAR.
                                  if(set instanceof OZParameterSet)
                                      dataField = new OZParameterField();
                                  else
                                      dataField = new OZBasicDataField();

                                  ((OZAbstractField) dataField).setFieldName(parametrer.getKey(j));
                                  ((OZAbstractField) dataField).setFieldType(java.sql.Types.VARCHAR);
                                  set.addField(dataField);
                              }

              if(allParams.containsKey(setName))
                  params = (Parameter[])allParams.get(setName);

             // The filtered value with a matching name, ignoring case, is used; if params is still
             // null the raw value from the list is used.
             if(params != null){
                 for(int q=0; q < params.length; q++){
                     if(params[q].name.equalsIgnoreCase(dataField.getFieldName())){
                         dataField.setValue(params[q].value);
                         break;
                     }
                 }
             }
             else
                dataField.setValue(parametrer.getValue(j));
          }

          // Lets the set process fields added in the loop above.
          if (createField) {
            set.endLoading();
          }
          // State 2 is the same state applyMasterParams gives a set after its values are applied.
          set.SetState(2);



          // The parameter set's raw pairs, not the filtered ones, are merged into parameterTable,
          // which is created here if needed.
          if(set instanceof OZParameterSet){
            if(this.parameterTable == null) this.parameterTable = new Hashtable();
            if(parametrer.size() == 0)
                continue;

            Hashtable tmpAl =  parametrer.toHashtable();
            Enumeration enumCount = tmpAl.keys();
            String key = null;
            while(enumCount.hasMoreElements()){
              key = (String)enumCount.nextElement();
              parameterTable.put(key, tmpAl.get(key));
            }
          }// END OF IF
        }// END OF FOR
    }//END OF setParameters

  /**
   * 파라미터 테이블을 직접 설정한다.
   * @param ht Hashtable
   */
  public final void setParameters(java.util.Hashtable ht){
      parameterTable = ht;
  }

	private String serviceType = "CP";
	private String clientIP;
    private String userID;
    /**
    * 클라이언트 서비스 구분정보 설정
    */
    public void setServiceType(String type){
        this.serviceType = type;
    }

    /**
    * 클라이언트 서비스 구분정보 획득
    */
    public String getServiceType(){
        return this.serviceType;
    }

    /**
    * 서버 접속한 클라이언트 IP 설정
    */
    public void setClientIP(String ip){
        this.clientIP = ip;
    }

    /**
    * 서버 접속한 클라이언트 IP 획득
    */
    public String getClientIP(){
        return this.clientIP;
    }

    /**
    * Web 서비스시 사용자를 구분할 수 있는 id 를 설정한다.
    */
    public void setUserID(String userID){
        this.userID = userID;
    }

    /**
    * Web 서비스시 사용자를 구분할 수 있는 id 를 획득한다.
    */
    public String getUserID(){
        return this.userID;
    }

    /**
     * Group name to OZMultiDataSetGroup, filled by registerMultiDataSet during endLoading.
     */
    private Dictionary multiDataSetGroups = new Hashtable();
    /**
     * Example: sets A and B both naming group G get the same group object, which then holds both.
     */
    public OZMultiDataSetGroup registerMultiDataSet(IMultiDataSet set) {
        OZMultiDataSetGroup group = (OZMultiDataSetGroup)multiDataSetGroups.get(set.getGroupName());
        if (null == group) {
            group = new OZMultiDataSetGroup(set.getGroupName());
            multiDataSetGroups.put(set.getGroupName(), group);
        }
        group.add(set);
        return group;
    }

    public OZMultiDataSetGroup getMultiDataSetGroup(String groupName) {
        return (OZMultiDataSetGroup)multiDataSetGroups.get(groupName);
    }

    /**
     * Each name in the list must be a field of targetSet or a bind exception is thrown. The state
     * is set to 2 even when paramList is null, as the batch path does for sets with no input.
     */
    private void applyMasterParams(OZDataSet targetSet, MasterParamList paramList) throws OZBindException {
      if (paramList != null) {
          paramList.Reset();
          while (paramList.Next()) {
              OZField srcField = targetSet.getField(paramList.GetName());
              if (null == srcField) {
                  throw ExceptionFactory.createBindException(targetSet.getName(), "Cannot find field "
                      + paramList.GetName());
              } else {
                  srcField.setValue(paramList.GetValue());
              }//end of if
          }//end of while
      }
          targetSet.SetState(2);

      }//end of applyMasterParams()

    /**
    * OZScriptEvent 를 받기 위한 리스너 OZJavaScriptListener 를 등록또는 삭제하기 위해 OZScriptModuleEvent 가 처리할 이벤트 ID 를 돌려준다.
    * @return int OZScriptModuleEvent 가 처리할 이벤트 ID.
    */
    @Override
    public int getJavaScriptEventID() {
        return 1001;
    }

    /**javascript error 무시*/
    private boolean ignoreJavaScriptError = false;
    public boolean isIgnoreJavaScriptError(){
        return this.ignoreJavaScriptError;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // query designer for cube
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /** Native query designer 사용여부 */
    private boolean isQDExecute = false;
    public boolean getIsQDExecute(){
        return this.isQDExecute;
    }
    public void setIsQDExecute(boolean isQDExecute){
        this.isQDExecute = isQDExecute;
    }

    private java.util.HashMap dbConns = null;
    public java.util.HashMap getDBConns(){
        return this.dbConns;
    }
    public void setDBConns(java.util.HashMap dbConns){
        this.dbConns = dbConns;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // For QD for SDM :
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /** Native query designer 사용여부 */
    private boolean isQDSDMExecute = false;
    /**
     * Built from the transaction Vectors by copyVectorsToArrays.
     */
    private OZTransaction[] transactions;
    private OZTransactionSet[] transactionSets;

    public boolean getIsQDSDMExecute(){
        return this.isQDSDMExecute;
    }
    public void setIsQDSDMExecute(boolean isQDSDMExecute){
        this.isQDSDMExecute = isQDSDMExecute;
    }

    // Transaction Object Vector
    private java.util.Vector transactionVector = new java.util.Vector();
    public final void addTransaction(OZTransaction transaction) {
        this.transactionVector.addElement(transaction);
    }

    // Transaction Set Object Vector
    private java.util.Vector transactionSetVector = new java.util.Vector();
    private String processorID;
    public final void addTransactionSet(OZTransactionSet transactionSet) {
        this.transactionSetVector.addElement(transactionSet);
    }

    public final OZTransaction getTransaction(String transactionName) {

        if(this.transactions != null && this.transactions.length > 0)
            return transactions[0];
        else
            return null;
      }

      /**
       * Case-sensitive search that returns null when no transaction set has the name; it needs the
       * arrays from endLoading.
       */
      public final OZTransactionSet getTransactionSet(String transactionSetName) {
          int number = transactionSets.length;
          for (int i = 0; i < number; i++) {
              if(transactionSets[i].getName().equals(transactionSetName)) return transactionSets[i];
          }
          return null;
      }

      /**
       * Returns the array itself rather than a copy.
       */
      public OZTransactionSet[] getTransactionSets() {
          return transactionSets;
      }

      /**
       * OZProcessor 이름을 얻는다.
       *
       * @return String OZProcessor Name
       */
      public String getProcessorID() {
          return processorID;
      }

      /**
       * OZProcessor 이름을 저장한다.
       *
       * @param processorID String OZProcessor Name
       */
      public void setProcessorID(String processorID) {
          this.processorID = processorID;
      }
}
