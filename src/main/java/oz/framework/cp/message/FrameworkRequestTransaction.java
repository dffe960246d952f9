/*
 * Handles a client request that runs a transaction defined in an ODI data module. read() decodes
 * the module name, input data and parameters from the stream, and fetchMessage() loads the module,
 * binds those parameters, fires the script events around the transaction and writes a
 * FrameworkResponseTransaction. The shared response field gets its result, error code and message
 * either from the transaction script's event result or from whatever exception was caught. Before
 * the response is written, the finally block rolls back flagged transaction sets, closes each set
 * and releases pooled connections. write() is the sending side and emits file entries that read()
 * consumes and discards.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.meta.DBConnectionManager;
import oz.dm.meta.OZAbstractField;
import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZParameterField;
import oz.dm.meta.OZTransaction;
import oz.dm.meta.OZTransactionSet;
import oz.framework.cp.OZCPException;
import oz.framework.cp.ParamCipher;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.dac.QueryParameterBuilder;
import oz.framework.db.PoolManager;
import oz.framework.db.StoredPoolManager;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.script.js.OZJavaScriptException;
import oz.server.LicenseManager;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestTransaction extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected final static OZLog cat= OZLogManager.getLogger(
		OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestTransaction");
	protected String odiName;
	protected String inputData;
	protected Parameter[] params;
	/**
	 * fileCount, fileNames, filePaths, compress and fileContent are parallel per-file data indexed
	 * from 0 to fileCount-1; only write() uses them, and read() never fills them.
	 */
	protected int fileCount;
	protected String[] fileNames;
	protected String[] filePaths;
	protected boolean[] compress;
	/**
	 * Holds one byte[] per file; write() empties it and then sets it to null after sending.
	 */
	protected Vector fileContent= new Vector();

	public FrameworkRequestTransaction()
	{
		// write() sends this name first, before the environment and type.
		setClassName("oz.framework.cp.message.FrameworkRequestTransaction");
	}

	public void setOdiName(String fn) {
		odiName = fn;
	}

	/**
	 * Returns the filename of the file to be fetched by this request
	 */
	public String getOdiName() {
		return odiName;
	}

	public void setInputData(String inputData) {
		this.inputData = inputData;
	}

	public String getInputData() {
		return inputData;
	}

	private ResourceManager resourceManager= ResourceManager.getInstance();

	/**
	 * Ignores the stream and returns whatever read() or setParameters() stored, which is null
	 * before either runs.
	 */
	public Parameter[] getParameters(InputStream in)
	{
		return params;
	}

	/**
	 * Checks every entry before storing the array, so a rejected array leaves the previous params
	 * in place; for example, a null name at index 2 throws "2th. parameter name is null".
	 */
	public void setParameters(Parameter[] params)
	{
		int nparams = params.length;

		for (int i = 0; i < nparams; i++)
		{
			if (params[i].name == null)
				throw new IllegalArgumentException(
					i + "th. parameter name is null");

			if (params[i].value == null)
				throw new IllegalArgumentException(
					i + "th. parameter value is null");
		}

		this.params = params;
	}

	/**
	 * Created once per request object; fetchMessage fills it on both the success and the failure
	 * path and writes it at the end.
	 */
	FrameworkResponseTransaction response= new FrameworkResponseTransaction();

	/**
	 * Executes the fetching request and assembles the response
	 *
	 * @exception OZCPException request concerning error
	 */
	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet,HttpServletRequest req) throws 
	OZCPException {
		DBConnectionManager connMgr= null;
		OZDataModuleImpl dataModule= null;
		// Stays empty when there is no script module or the event result cannot be read, so the
		// client then gets "" as its message.
		String script_msg= "";
		boolean bRequestScript= false;
		try {
			
			//licenseCheck
			if(!LicenseManager.useEForm && !OZServer.isBareStandAlone){
				throw ExceptionFactory.createCPException(26000004,
						"License Fail : Not supported \u2018USE-EFORM\u2019 License.", (Throwable) null);
			}
			
			cat.debug("Reading Message is successfully completed");
			cat.debug(getTaskID() + "Function Type [" +
				OZCPMessageAbstract.getTypeName(getType()) + "]");
			// The response copies the request's service type, type and environment so the client
			// can match the reply.
			response.setServiceType(getServiceType());
			response.setType(getType());
			translateEnv(response.getEnvironment());
			
			// The same builder loads the module and is later handed to the transaction as its data
			// action moduler.
			QueryParameterBuilder mo= new QueryParameterBuilder();
			 connMgr = createConnectionManager();
			if (odiName.startsWith("ozp://"))
				odiName= odiName.substring(5); 
			dataModule= loadDataModule(sID,mo, odiName);
			
	            dataModule.setClientIP(getClientIP());
	            dataModule.setUserID(getEnvironment().getUser());			
			// A session is attached only for HTTP calls; getSession(false) gives null rather than
			// creating a session when none exists.
			if(req!=null)
			{
				dataModule.setUseSession(true);
				dataModule.setSession(req.getSession(false));
			}
			
			dataModule.setProcessorID(env.getProcessorID());
			dataModule.setFetchType(-1);
			bindParameters(dataModule, connMgr, params, servlet,req);
            // This flag gates every script event below, so a module without a script module runs
            // no events at all.
            if(dataModule.getScriptModule()!=null)
                bRequestScript= true;

			OZTransaction trans= dataModule.getTransaction("");
			
			// An ODI without a default transaction or without transaction sets is rejected with a
			// bind exception; the catch below copies its error code into the response.
			if(trans == null 
				|| dataModule.getTransactionSets().length == 0) 
			{
				throw ExceptionFactory.createBindException(26000002, odiName, odiName + " file is not an odi for transactions");
			}
	        
	        
	        if(dataModule.getTransactionSets().length == 0)
	        	throw ExceptionFactory.createBindException(26000002, odiName, odiName + " file is not an odi for transactions");
	        
	        
	        trans.setInputData(inputData);
	        trans.setDataActionModuler(mo);
	        // transaction OnInitialize
	        try{
	            if(bRequestScript)
	                dataModule.getScriptModule().executeScriptEvent(6001, trans.getName(), trans);
	        }catch(OZJavaScriptException jse)
	        {
	            cat.error("<" + dataModule.getName() + "> Java Script Transaction OnInitialize error :"+ jse.getMessage());
	        }
	        // transaction OnPreTransaction
	        try{
	            if(bRequestScript)
	                dataModule.getScriptModule().executeScriptEvent(6003, trans.getName(), trans);
	        }catch(OZJavaScriptException jse)
	        {
	            cat.error("<" + dataModule.getName() + "> Java Script Transaction OnPreTransaction error :"+ jse.getMessage());
	        }
	        
	        
	        // transaction set OnInitialize
	        for(int i=0; i<dataModule.getTransactionSets().length; i++)
	        {
	            try{
	                if(bRequestScript)
	                    dataModule.getScriptModule().executeScriptEvent(7001, dataModule.getTransactionSets()[i].getName(), dataModule.getTransactionSets()[i]);
	            }catch(OZJavaScriptException jse)
	            {
	                cat.error("<" + dataModule.getName() + "> Java Script TransactionSet OnInitialize error :"+ jse.getMessage());
	            }
	        }
	        // transaction event; its result becomes the response message
	        try{
	            if(bRequestScript)
	            {
	                dataModule.getScriptModule().executeScriptEvent(6005, trans.getName(), trans);
	                // Any failure while reading the event result, including a null result, is
	                // swallowed and script_msg keeps its previous value.
	                try{
	                	script_msg = dataModule.getScriptModule().getEventResult().toString();
	                }catch(Throwable t){}
	            }
	        }catch(OZJavaScriptException jse)
	        {
	            cat.error("<" + dataModule.getName() + "> Java Script Transaction  error :"+ jse.getMessage());
	        }
	        
	        
	        // transaction OnPostTransaction
	        try{
	            if(bRequestScript)
	                dataModule.getScriptModule().executeScriptEvent(6004, trans.getName(), trans);
	        }catch(OZJavaScriptException jse)
	        {
	            cat.error("<" + dataModule.getName() + "> Java Script Transaction OnPostTransaction error :"+ jse.getMessage());
	        }
	        
	        // transaction set OnFinalize
	        for(int i=0; i<dataModule.getTransactionSets().length; i++)
	        {
	            try{
	                if(bRequestScript)
	                    dataModule.getScriptModule().executeScriptEvent(7002, dataModule.getTransactionSets()[i].getName(), dataModule.getTransactionSets()[i]);
	            }catch(OZJavaScriptException jse)
	            {
	                cat.error("<" + dataModule.getName() + "> Java Script TransactionSet OnFinalize error :"+ jse.getMessage());
	            }
	        }
	        // transaction OnFinalize
	        try{
	            if(bRequestScript)
	                dataModule.getScriptModule().executeScriptEvent(6002, trans.getName(), trans);
	        }catch(OZJavaScriptException jse)
	        {
	            cat.error("<" + dataModule.getName() + "> Java Script Transaction OnFinalize error :"+ jse.getMessage());
	        }
			
			// Reached whenever no exception escapes; script errors alone never make the result
			// false.
			response.setResult(true);
            
            response.setErrorCode(0);
            
			response.setErrorMsg(script_msg);
		} 
		catch (Exception e) {
			response.setResult(false);
			
			// Bind exceptions keep their own code, for example 26000002 for an ODI without
			// transactions; every other exception maps to 26000003.
			if(e instanceof OZBindException)
				response.setErrorCode(((OZBindException) e).getErrorCode());
			else
				response.setErrorCode(26000003);
			
			response.setErrorMsg(e.getMessage());

			cat.error(
				"Exception occured during fetching",
				e);
		} 
		finally {
			if (dataModule != null) {
				// close the transaction sets, rolling back pending work first
				OZTransactionSet[] tdsList= dataModule.getTransactionSets();
				
				for (int i= 0; i < tdsList.length; i++) {
					
				    // Each transaction set's data store is cast to OZDBMS here.
				    OZDBMS dm= (OZDBMS) tdsList[i].getDataStore();
				    // Rolls back only sets that are flagged and still hold a connection, passing
				    // the store's auto-commit setting, then clears the flag so the rollback is not
				    // repeated.
				    if(tdsList[i].getRollback()&&dm.getOZConnection()!=null){
				        dm.rollback((dm.getAutoCommit()));
				        tdsList[i].setRollback(false);
				    }
				    
				        // Runs whether or not a rollback happened.
				        tdsList[i].close();
				}// for : each tds

			}			
			// release DB connection
			if ((connMgr != null)&&!OZServer.isBareStandAlone)
			    ((StoredPoolManager) connMgr).releaseAll();
			// Called even when loading failed and dataModule is still null.
			setDBConns(dataModule);
		}
		// Runs after the finally block, so the client gets a reply on both success and failure; a
		// write error is ignored.
		try {
			response.write(out);
		} catch (IOException e1) {
		}
	
	}

	/**
	 * Reuses the module's existing parameter field with the same name, or creates a new
	 * OZParameterField, and sets its value and type. All fields are added only after every one is
	 * prepared. The module then receives the raw parameters, the connection manager, the servlet
	 * and the request.
	 */
	private void bindParameters(
		OZDataModuleImpl dataModule,
		DBConnectionManager connMgr,
		Parameter[] params,
		HttpServlet servlet,
		HttpServletRequest req
		) throws OZBindException {
		OZDataSet params_obds= dataModule.getParameterSet();
		OZAbstractField[] params_fields= new OZAbstractField[params.length];
		for (int i= 0; i < params.length; i++) {
			params_fields[i]= (OZAbstractField)params_obds.getField(params[i].name);
			if (params_fields[i] == null) {
				params_fields[i]= new OZParameterField();
				params_fields[i].setFieldName(params[i].name);
			}
			params_fields[i].setValue(params[i].value);
			params_fields[i].setFieldType(params[i].type);
		}
		// add the fields once they are all set up
		for (int i= 0; i < params.length; i++) {
			params_obds.addField(params_fields[i]);
		}
		params_obds.SetState(2);
		dataModule.setParameter(params);
		dataModule.setDBConnMgr(connMgr);
		dataModule.http_servlet= servlet;
		dataModule.http_request = req;
	}

	/**
	 * Skips exactly length bytes in chunks of at most 8192, stopping quietly at end of stream; for
	 * example, 20000 bytes read fully as 8192, 8192 and 3616, and 0 allocates an empty buffer and
	 * reads nothing.
	 */
	private static void discardBytes(OZDataInputStream in, int length) throws IOException {
		byte[] buf = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0)
				break;
			remaining -= n;
		}
	}

	/**
	 * In bare stand-alone mode the shared pool is used directly and never released here; otherwise
	 * it is wrapped in a StoredPoolManager whose connections fetchMessage releases with
	 * releaseAll.
	 */
	private DBConnectionManager createConnectionManager() {

			if(OZServer.isBareStandAlone){
				return PoolManager.getInstance(null, null);
			}
		return new StoredPoolManager((PoolManager.getInstance(null, null)));
	}

	/**
	 * Records the file name on the loaded module so it knows which ODI it came from.
	 */
	private OZDataModuleImpl loadDataModule(
		Object sID,QueryParameterBuilder mo,
		String fname) throws OZBindException, OZRepositoryException {
		OZDataModuleImpl dm = (OZDataModuleImpl) mo.loadDataModule(sID, fname);
		dm.setODIFilename(fname);
		return dm;
	}

	/**
	 * Fills the object with data from the byte stream
	 *
	 * @exception IOException I/O error
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException, OZCPException {
		// Expects the environment, then the type, and for GET_TRANSACTION the ODI name, input
		// data, parameter count, name/value pairs and file entries in that order; other types read
		// nothing more.
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case GET_TRANSACTION :
					setOdiName(in.readString());
					setInputData(in.readString());
					int plen= in.readInt(); //parameter length.
					// A negative count is rejected before the array is allocated.
					if (plen < 0)
						throw new IOException("Negative count of OZ parameter"); // OZParameter

					params= new Parameter[plen];

					for (int i= 0; i < plen; i++) {
						params[i]= new Parameter();
						params[i].name= in.readString();

						String value= in.readString();
						// The prefix check ignores case; for example,
						// "[EncryptedForServer].[UTF-8].xyz" passes "xyz" to decrypt with the flag
						// true, while "[encryptedforserver].xyz" uses the one-argument form.
						if(value.toLowerCase().startsWith("[encryptedforserver].")){
							if(value.toLowerCase().startsWith("[encryptedforserver].[utf-8].")){
								value = ParamCipher.decrypt(value.substring("[encryptedforserver].[utf-8].".length()),true);
							}else{
								value = ParamCipher.decrypt(value.substring("[encryptedforserver].".length()));
							}
						}

						params[i].value= value;
					}

					// file transfer: the entries are read and discarded
					int fileTotal = in.readInt();
					for(int i = 0; i < fileTotal; i++){
						in.readString();
						in.readString();
						in.readBoolean();
						int fileDataLength = in.readInt();
						if (fileDataLength < 0)
							throw new IOException("Negative length of transferred file");
						discardBytes(in, fileDataLength);
					}
					// Builds a summary such as "odi name;a.odi,OZParam;[p1=v1][p2=v2]", using the
					// decrypted values.
					serviceParameter.append("odi name;");
					serviceParameter.append(odiName);
					serviceParameter.append(",OZParam;");
					for( int i= 0; i < plen; i++ )
					{
						serviceParameter.append( "[" + params[ i ].name + "=" );
						serviceParameter.append( params[ i ].value + "]" );
					}
					break;
				default:
					break;
			}
		} catch (IOException e) {
			cat.error(
				"Error occured during reading Message via network",
				e);
			throw e;
		}
	}

	/**
	 * Dumps the data in the object into the byte stream
	 *
	 * @exception IOException I/O error occurred is network
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException, OZCPException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {
				case GET_TRANSACTION :
					out.writeString(getOdiName());
					// Parameter values are written exactly as held, and no encryption prefix is
					// added here.
					out.writeString(getInputData());
					int nparams= params.length;
					out.writeInt(nparams);

					for (int i= 0; i < nparams; i++)
					{
						out.writeString(params[i].name);
						out.writeString(params[i].value);
					}					
					// file transfer
					out.writeInt(fileCount);
					for( int i= 0; i < fileCount; i++ )
					{
						out.writeString(fileNames[i]);
						out.writeString(filePaths[i]);
						out.writeBoolean(compress[i]);
						byte[] data = (byte[])fileContent.get(i);
						out.write(data, 0, data.length);
					}
	      // After one send the file content is gone, so the object is not meant to be written with
	      // files again.
	      fileContent.clear();
	      fileContent = null;
					break;
				default:
					break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error(
				"Error occured in writing Message on network",
				e);

			throw e;
		}
	}
}
