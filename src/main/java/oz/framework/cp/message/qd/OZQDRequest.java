/*
 * Answers one query-designer request read from the client protocol stream. read() must run first:
 * it fills this object's fields from the stream with the environment, an int request type, session
 * bytes, and then only the parameters that type carries. fetchMessage() builds an OZDataFactory
 * from those fields and the servlet context, then calls the factory method that matches the type.
 * It puts the result on an OZQDResponse of the same type and writes that response to the output
 * stream. Any exception is mapped to a numeric error code, recorded as a service failure and
 * rethrown as OZCPException.
 */
package oz.framework.cp.message.qd;

import com.ralreto.db.OZTableInfo;
import com.ralreto.log4oz.OZLog;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.OZException;
import oz.dm.meta.OZDataFactory;
import oz.dm.meta.OZField;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.util.OZAttributeList;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public final class OZQDRequest extends OZCPRequestAbstract implements OZQDConst {
	{ setClassName("oz.framework.cp.message.OZQDRequest"); }

	// ## These values are read from the stream
	private String dataName = "";
	/**
	 * These defaults are what the factory receives for request types whose read() branch does not
	 * set the field, e.g. GET_PROCEDURE_INFO passes packageName "".
	 */
	private String sourceName = "";
	private int rowCount = 0;
	/**
	 * Filled in place by attributes.read(ds) and then handed to the factory as is; types that
	 * never read it pass this empty list.
	 */
	private OZAttributeList attributes = new OZAttributeList();
	private OZAttributeList transactionAttributes = new OZAttributeList();
	// ## Session ID bytes
	private byte[] sessionBytes;

	// ## for db analyzer
	private OZTableInfo tableInfo = new OZTableInfo();
	private String procedureName = "";
	/**
	 * Read only for GET_TABLE_INFO and passed to the factory wrapped in a one-element boolean
	 * array.
	 */
	private boolean includeDetails;
	private String functionFilter;
	private String functionName;
	private String tableName;
	private int libraryType;
	private String libraryName;
	private boolean partialOnly = false;
	/**
	 * Stays null unless the type is GET_PARTIAL_TABLE_INFO, whose branch always replaces it with
	 * an array, empty when the count is 0.
	 */
	private String[] tableNames = null;
	private String packageName = "";
	private boolean previewFlag = false;

	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZQDRequest");


	public OZQDRequest() {
	}

	@Override
	public void fetchMessage(OZDataOutputStream ds, HttpServlet servlet, HttpServletRequest request) throws OZCPException {


		try {
			cat.debug("Reading Message is successfully completed");
			//prepare response
			OZQDResponse response = new OZQDResponse();

			// A new factory is built per call from the session id, the session bytes read in
			// read(), the client IP and the servlet request, so nothing carries over between
			// requests.
			OZDataFactory prov = new OZDataFactory(sID,
							sessionBytes,
							getClientIP(),
							servlet,
							request,
							env.getUser()
					);

			cat.debug("Function Type [" + this.getQDTypeName(this.getType()) + "]");
			response.setType(this.getType());
			// One-element holder the preview and transaction factory calls receive; whatever
			// string sits in slot 0 afterwards is copied to the response, null if nothing was
			// stored.
			String[] javaScriptLogs = new String[1];
			//now call requested function
			translateEnv(response.getEnvironment());
			switch (getType()) {
				case GET_FUNCTIONS:
					// Each function name becomes a key whose value is its list position as text,
					// e.g. ["F1","F2"] gives F1="0", F2="1"; a repeated name keeps the later
					// index.
					java.util.List li = prov.getFunctions(sourceName, functionFilter);
					OZAttributeList tAtt = new OZAttributeList();
					for (int i = 0; i < li.size(); i++) {
						tAtt.put((String) li.get(i), i + "");
					}
					response.setAttributes(tAtt);
					break;
				case GET_FUNCTION_PARAMETERS:
					// One-element arrays act as out parameters: the factory call leaves the
					// attribute list and the field-info table in slot 0, which are then copied
					// onto the response.
					OZAttributeList[] tli = new OZAttributeList[1];
					Hashtable[] fieldInfoTable = new Hashtable[1];
					prov.getFunctionParameters(sourceName, functionName, tli, fieldInfoTable);
					response.setAttributes(tli[0]);
					response.setFieldInfos(fieldInfoTable[0]);
					break;
				case GET_FUNCTION_PARAMETERS_EX:
					tli = new OZAttributeList[1];
					fieldInfoTable = new Hashtable[1];
					prov.getFunctionParametersEx(sourceName, functionName, tli, fieldInfoTable);
					response.setAttributes(tli[0]);
					response.setFieldInfos(fieldInfoTable[0]);
					break;
				case GET_TABLE_PARAMETERS:
					response.setAttributes(prov.getTableParameters(sourceName, functionName, tableName));
					break;
				case ANALYZE_LIBRARY:
					Object tL = prov.analyzeLibrary(libraryType, libraryName);
					// The factory returns Object; a result that is not a String[] throws
					// ClassCastException, which the catch below turns into the generic error code.
					response.setCandidates((String[]) tL);
					break;
				case CHECK_CONNECTION:
					response.setConnectivity(prov.checkConnection(sourceName, attributes));
					break;
				case GET_ALL_TABLE_INFO:
					response.setResponseData(prov.getAllTableInfo(sourceName, attributes));
					break;
				case GET_PARTIAL_TABLE_INFO:
					response.setResponseData(prov.getPartialTableInfo(sourceName, attributes, partialOnly,
									tableNames));
					break;
				case GET_PROCEDURE_INFO:
					response.setResponseData(prov.getProcedureInfo(sourceName, attributes, procedureName));
					break;
				case GET_PROCEDURE_INFO_EX:
					response.setResponseData(prov.getProcedureInfoEx(sourceName, attributes,
									procedureName, packageName));
					break;
				case GET_PROCEDURE_OUTPUT:
					response.setResponseData(prov.getProcedureOutput(sourceName, attributes,
									procedureName, packageName));
					break;
				case GET_TABLE_INFO:
					// tableInfo is the object read from the client in read(); the factory gets it
					// together with the details flag, and the same instance is then sent back on
					// the response.
					prov.getTableInfo(sourceName, attributes,
									new boolean[]{includeDetails}, procedureName, tableInfo);
					response.setTableInfo(tableInfo);
					break;
				case GET_PREVIEW_DATA:
					// Slot 0 is expected to hold an OZField[] after the call and is cast as such
					// for the response field list.
					Object[] tmpFieldCollection = new Object[1];
					response.setDataModule(prov.getPreviewData(dataName,
									rowCount, attributes, tmpFieldCollection, true, javaScriptLogs));
					response.setFieldList((OZField[]) tmpFieldCollection[0]);
					response.setJavaScriptLogs(javaScriptLogs[0]);
					break;
				case GET_MULTI_DATASET_META:
					response.setMultiSetResult(prov.getMultiDataSetMeta(dataName, attributes));
					break;
				case GET_MULTI_DATASET_PREVIEW:
					response.setMultiSetResult(prov.getMultiDataSetPreview(dataName, rowCount,
									attributes, javaScriptLogs));
					response.setJavaScriptLogs(javaScriptLogs[0]);
					break;
				// These two older types are still parsed by read() but are always refused here
				// with code 10903000.
				case GET_MULTI_DATASET_META_OLD:
					throw new oz.framework.cp.OZCPException(10903000,
									"Requested service is not supported int this version");
				case GET_MULTI_DATASET_PREVIEW_OLD:
					throw new oz.framework.cp.OZCPException(10903000,
									"Requested service is not supported int this version ");
				case GET_MULTI_DATASET_META_PREVIEW:
					response.setMultiSetResult(prov.getMultiDataSetMetaPreview(dataName, rowCount,
									attributes, javaScriptLogs));
					response.setJavaScriptLogs(javaScriptLogs[0]);
					break;
				case GET_MULTI_DATASET_META_PREVIEW_EX:
					response.setMultiSetResult(prov.getMultiDataSetMetaPreview(dataName, rowCount,
									attributes, previewFlag, javaScriptLogs));
					response.setJavaScriptLogs(javaScriptLogs[0]);
					break;
				case GET_DAMO_META_INFO:
					tmpFieldCollection = new Object[1];
					response.setDataModule(prov.getDamoMetaInfo(dataName,
									rowCount, attributes, tmpFieldCollection, true, javaScriptLogs));

					response.setFieldList((OZField[]) tmpFieldCollection[0]);
					response.setJavaScriptLogs(javaScriptLogs[0]);
					break;
				case GET_DAMO_FUNCTIONS:
					response.setResponseData(prov.getDamoFunctions(sourceName, attributes,
									procedureName, packageName));
					break;
				case GET_FIELD_INFO:
					response.setFieldList(prov.getFieldInfo(dataName));
					break;
				case GET_NODE_ENTRIES:
					response.setRootNode(prov.getNodeEntries(sourceName, attributes));
					break;
				case GET_XML_PREVIEW:
					response.setDataModule(prov.getXmlPreview(attributes));
					break;
				case GET_TRANSACTION_SET:
					tmpFieldCollection = new Object[1];
					response.setDataModule(prov.getTransactioSet(dataName,
									rowCount, attributes, transactionAttributes, tmpFieldCollection, true, javaScriptLogs));
					response.setFieldList((OZField[]) tmpFieldCollection[0]);
					response.setJavaScriptLogs(javaScriptLogs[0]);

					break;

				case GET_DATAMODULE:
					// The flag is set on the factory's data module before
					// getDataModule(attributes) builds the module that is returned.
					prov.getDataModule().setIsQDSDMExecute(true);
					response.setDataModule(prov.getDataModule(this.attributes));
					break;

				// read() silently skips unknown types, so an unsupported type only fails here.
				default:
					throw new oz.framework.cp.OZCPException(10903000,
									"Requested service is not supported in this version");
			}

			// The response is written only after the switch succeeds, and the service is marked OK
			// only after the write returns.
			response.write(ds);
			setServiceOK();
		} catch(Exception e) {
			cat.error("Exception occured during fetching", e);
			// Fallback code, kept if none of the checks below match.
			int errCode = 1032000001;
			// The first matching check decides the code; an OZException keeps the code it carries.
			if (e instanceof OZException) {
				errCode = ((OZException) e).getCode();
			} else if (e instanceof IOException) {
				errCode = 1032400002;
			} else if (e instanceof FileNotFoundException) {
				errCode = 1032400003;
			} else if (e instanceof EOFException) {
				errCode = 1032400004;
			} else if (e instanceof SQLException) {
				errCode = 1032400005;
			} else if (e instanceof MalformedURLException) {
				errCode = 1032400006;
			} else if (e instanceof oz.XMLException) {
				errCode = 1032400007;
			} else if (e instanceof Exception) {
				errCode = 1032400001;
			}

			cat.debug("ERRORCODE[" + errCode + "] :" + e.toString());

			// The failure is recorded with the message and the full stack trace text before the
			// exception is rethrown with the chosen code.
			setServiceFail(errCode, e.getMessage(), oz.util.StringUtil2.stackTraceToString(e));

			throw new OZCPException(errCode, e.toString());
		}
	}

	/**
	 * Writes nothing: this class only decodes requests and answers through OZQDResponse.
	 */
	@Override
	public void write(OZDataOutputStream ds) {
	}

	@Override
	public void read(OZDataInputStream ds) throws IOException {
		// Read order must match the client's write order exactly: environment, type,
		// length-prefixed session bytes, then the type-specific fields below.
		env.read(ds);
		setType(ds.readInt());

		sessionBytes = StreamUtil.readBytes(ds);

		// A type not listed reads nothing more and leaves every field at its default.
		switch (getType()) {
			case CHECK_CONNECTION:
			case GET_ALL_TABLE_INFO:
				sourceName = ds.readString();
				attributes.read(ds);
				break;
			case GET_PARTIAL_TABLE_INFO: {
				sourceName = ds.readString();
				attributes.read(ds);
				partialOnly = ds.readBoolean();
				// A negative count is rejected before allocation; zero yields an empty tableNames
				// array.
				int tlen = ds.readInt();
				if (tlen < 0) {
					throw new IOException("Invalid table name count: " + tlen);
				}
				List<String> names = new ArrayList<String>();
				for (int i = 0; i < tlen; i++) {
					names.add(ds.readString());
				}
				tableNames = names.toArray(new String[names.size()]);
				break;
			}
			case GET_PROCEDURE_INFO:
				sourceName = ds.readString();
				procedureName = ds.readString();
				break;
			case GET_PROCEDURE_INFO_EX:
				sourceName = ds.readString();
				procedureName = ds.readString();
				packageName = ds.readString();
				break;
			case GET_TABLE_INFO:
				sourceName = ds.readString();
				attributes.read(ds);
				procedureName = ds.readString();
				// The client sends a table description that fetchMessage passes to the factory
				// before returning it.
				tableInfo.read(ds);
				includeDetails = ds.readBoolean();
				break;
			case GET_PREVIEW_DATA:
				dataName = ds.readString();
				rowCount = ds.readInt();
				attributes.read(ds);
				break;
			// Multi-dataset types read the attribute list before the data name, the reverse of
			// GET_PREVIEW_DATA, so each branch's order must stay paired with the client.
			case GET_MULTI_DATASET_META:
				attributes.read(ds);
				dataName = ds.readString();
				break;
			case GET_MULTI_DATASET_PREVIEW:
				attributes.read(ds);
				dataName = ds.readString();
				rowCount = ds.readInt();
				break;
			case GET_MULTI_DATASET_META_OLD:
				attributes.read(ds);
				dataName = ds.readString();
				break;
			case GET_MULTI_DATASET_PREVIEW_OLD:
				attributes.read(ds);
				dataName = ds.readString();
				rowCount = ds.readInt();
				break;
			case GET_MULTI_DATASET_META_PREVIEW:
				attributes.read(ds);
				dataName = ds.readString();
				rowCount = ds.readInt();
				break;
			case GET_MULTI_DATASET_META_PREVIEW_EX:
				attributes.read(ds);
				dataName = ds.readString();
				rowCount = ds.readInt();
				previewFlag = ds.readBoolean();
				break;
			case GET_PROCEDURE_OUTPUT:
				sourceName = ds.readString();
				procedureName = ds.readString();
				packageName = ds.readString();
				attributes.read(ds);

				break;
			case GET_DAMO_META_INFO:
				dataName = ds.readString();
				rowCount = ds.readInt();
				attributes.read(ds);
				break;
			// Only the source name is read, so procedureName and packageName reach
			// getDamoFunctions as their "" defaults.
			case GET_DAMO_FUNCTIONS:
				sourceName = ds.readString();
				break;
			case GET_FUNCTIONS:
				sourceName = ds.readString();
				functionFilter = ds.readString();
				break;
			case GET_FUNCTION_PARAMETERS:
			case GET_FUNCTION_PARAMETERS_EX:
				sourceName = ds.readString();
				functionName = ds.readString();
				break;
			case GET_TABLE_PARAMETERS:
				sourceName = ds.readString();
				functionName = ds.readString();
				tableName = ds.readString();
				break;
			case ANALYZE_LIBRARY:
				this.libraryType = ds.readInt();
				libraryName = ds.readString();
				break;
			case GET_FIELD_INFO:
				dataName = ds.readString();
				break;
			case GET_XML_PREVIEW:
				attributes.read(ds);
				break;
			case GET_TRANSACTION_SET:
				dataName = ds.readString();
				rowCount = ds.readInt();
				attributes.read(ds);
				transactionAttributes.read(ds);
				break;
			case GET_DATAMODULE:
				attributes.read(ds);
				break;
			case GET_NODE_ENTRIES:
				sourceName = ds.readString();
				attributes.read(ds);
				break;
		}
	}
}
