/*
 * Serializes the result of a query-designer request back to the client. The request handler sets
 * the type and fills only the fields that type uses. write() then emits the class name, the
 * environment and the type, followed by a type-specific payload built from those fields. Data
 * modules are cleaned up after they are written. A JavaScript log string is appended for some
 * types only when the client's protocol version is at least 20080505. read() consumes just the
 * environment and the type.
 */
package oz.framework.cp.message.qd;

import com.ralreto.db.OZTableInfo;
import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import oz.dm.meta.OZField;
import oz.dm.meta.xmldtd.NodeEntry;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.util.OZMap;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZQDResponse extends OZCPResponseAbstract implements OZQDConst {
	// Logging
	protected final static OZLog cat =
					OZLogManager.getLogger(
					OZSERVERFRAMEWORKVER.getLogVer()
					+ ".OZQDResponse");
	//
	protected int m_type;
	//

	{ setClassName("oz.framework.cp.message.qd.OZQDResponse"); }

	// Common fields
	private byte[] responseData;
	/**
	 * Field metadata sent after the data module for preview, meta-info and transaction types, and
	 * alone for GET_FIELD_INFO; write() reads its length, so these types need it non-null.
	 */
	private oz.dm.meta.OZField[] fieldList;
	// Data Store
	private boolean conectivity;
	/**
	 * Written and then cleaned up in write(); it is not usable after the response has been sent.
	 */
	private oz.dm.intermediate.IDataModule dataModule;
	// OZDATAANALYZER
	private OZTableInfo tableInfo;
	private oz.util.OZAttributeList attributes;
	private NodeEntry rootNode;
	private String[] candidates;
	private java.util.Hashtable fieldInfos; // values are OZField[]
	/**
	 * For the meta-preview types this map holds two sub-maps under "META" (name to OZField[]) and
	 * "DATA" (name to data module); for the other multi-dataset types it maps names directly.
	 */
	private oz.util.OZMap multiSetResult;
	private String javaScriptLogs;

	public OZQDResponse() {
	}

	public int getType() {
		return m_type;
	}

	public void setType(int type) {
		m_type = type;
	}

	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	public void setFieldList(oz.dm.meta.OZField[] fieldList) {
		this.fieldList = fieldList;
	}

	public void setConnectivity(boolean conectivity) {
		this.conectivity = conectivity;
	}

	public void setDataModule(oz.dm.intermediate.IDataModule dataModule) {
		this.dataModule = dataModule;
	}

	public void setTableInfo(OZTableInfo tableInfo) {
		this.tableInfo = tableInfo;
	}

	public void setAttributes(oz.util.OZAttributeList attributes) {
		this.attributes = attributes;
	}

	public void setRootNode(NodeEntry rootNode) {
		this.rootNode = rootNode;
	}

	public void setCandidates(String[] candidates) {
		this.candidates = candidates;
	}

	public void setFieldInfos(Hashtable fieldInfos) {
		this.fieldInfos = fieldInfos;
	}

	public void setMultiSetResult(oz.util.OZMap multiSetResult) {
		this.multiSetResult = multiSetResult;
	}

	public void setJavaScriptLogs(String javaScriptLogs) {
		this.javaScriptLogs = javaScriptLogs;
	}

	@Override
	public void write(OZDataOutputStream ds)
					throws IOException {
		try {
			// Header order is fixed: class name, environment, type int, then the payload chosen by
			// m_type.
			ds.writeString(this.getClassName());
			env.write(ds);
			ds.writeInt(getType());

			switch (m_type) {
				case GET_FUNCTIONS:
					attributes.write(ds);
					break;
				case GET_FUNCTION_PARAMETERS:
				case GET_FUNCTION_PARAMETERS_EX: {
					attributes.write(ds);

					// Layout: entry count, then for each entry the marker 211, an attribute count
					// of 1, the pair "NAME"/key, the field count and each field; e.g. one key with
					// 3 fields writes 211, 1, NAME, key, 3, then three fields.
					ds.writeInt(fieldInfos.size());
					java.util.Enumeration e = fieldInfos.keys();
					while (e.hasMoreElements()) {
						// FieldInfo
						ds.writeInt(211);
						String name = (String) e.nextElement();
						ds.writeInt(1);
						ds.writeString("NAME");
						ds.writeString(name);
						oz.dm.meta.OZField[] fields = (oz.dm.meta.OZField[])
										fieldInfos.get(name);
						int fSize = fields.length;
						ds.writeInt(fSize);
						for (int i = 0; i < fSize; i++) {
							fields[i].write(ds);
						}
					}
					break;
				}
				case GET_TABLE_PARAMETERS:
					attributes.write(ds);
					break;
				case ANALYZE_LIBRARY:
					// Count first, then each candidate string in array order.
					int cCount = candidates.length;
					ds.writeInt(cCount);
					for (int i = 0; i < cCount; i++)
						ds.writeString(candidates[i]);
					break;
				case CHECK_CONNECTION:
					ds.writeBoolean(conectivity);
					break;
				case GET_ALL_TABLE_INFO:
				case GET_PARTIAL_TABLE_INFO:
				case GET_PROCEDURE_INFO:
				case GET_PROCEDURE_INFO_EX:
				case GET_PROCEDURE_OUTPUT:
					ds.write(responseData);
					break;
				case GET_PREVIEW_DATA:
					dataModule.Write(ds);
					ds.writeInt(fieldList.length);
					for (int i = 0; i < fieldList.length; i++) {
						fieldList[i].write(ds);
					}

					try {
						// Cleanup runs only after the module has been serialized, and any failure
						// is swallowed so it cannot fail a response whose data is already written.
						dataModule.CleanUp();
					} catch(Exception cancelE) {};

					// Clients below protocol version 20080505 do not get the log string, so the
					// stream ends after the field list for them.
					if(this.env.getCPYourVersion() >= 20080505) ds.writeString(this.javaScriptLogs);

					break;
				case GET_MULTI_DATASET_META:
					ds.writeInt(multiSetResult.size());
					Iterator mit = multiSetResult.keys();
					int mIndex = 0;
					while (mit.hasNext()) {
						// Each dataset carries the marker 217 and two attributes, its name and a
						// running index as text in key-iteration order, e.g. the first key gets
						// "0" and the second "1".
						ds.writeInt(217);
						String mName = (String) mit.next();
						ds.writeInt(2);
						ds.writeString("NAME");
						ds.writeString(mName);
						ds.writeString("MULTIINDEX");
						ds.writeString("" + (mIndex++));
						oz.dm.meta.OZField[] fields =
										(oz.dm.meta.OZField[]) multiSetResult.get(mName);
						int fSize = fields.length;
						ds.writeInt(fSize);
						for (int i = 0; i < fSize; i++) {
							fields[i].write(ds);
						}
					}
					break;
				case GET_MULTI_DATASET_PREVIEW:
					//For oz.util.OZMap: key= data set name,
					//Value=oz.dm.intermediate.IDataModule
					ds.writeInt(multiSetResult.size());
					mit = multiSetResult.keys();
					while (mit.hasNext()) {
						((oz.dm.intermediate.IDataModule) multiSetResult.get(
										mit.next())).Write(ds);
					}
					if(this.env.getCPYourVersion() >= 20080505) ds.writeString(this.javaScriptLogs);
					break;
				case GET_MULTI_DATASET_META_PREVIEW:
				case GET_MULTI_DATASET_META_PREVIEW_EX:
					// Writes every dataset's metadata first with the same layout as
					// GET_MULTI_DATASET_META, then the count and data modules from "DATA"; both
					// sub-maps must be present.
					OZMap mdAlldataSet =
									(OZMap) multiSetResult.get("META");
					ds.writeInt(mdAlldataSet.size());
					mit = mdAlldataSet.keys();
					mIndex = 0;
					while (mit.hasNext()) {
					ds.writeInt(217);
					String mName = (String) mit.next();
					ds.writeInt(2);
					ds.writeString("NAME");
					ds.writeString(mName);
					ds.writeString("MULTIINDEX");
					ds.writeString("" + (mIndex++));
					OZField[] fields =
					(oz.dm.meta.OZField[]) mdAlldataSet.get(mName);
					int fSize = fields.length;
					ds.writeInt(fSize);
					for (int i = 0; i < fSize; i++) {
					fields[i].write(ds);
					}
					}
					
					OZMap mdAllPreviews =
									(OZMap) multiSetResult.get("DATA");
					ds.writeInt(mdAllPreviews.size());
					mit = mdAllPreviews.keys();
					while (mit.hasNext()) {
					((oz.dm.intermediate.IDataModule) mdAllPreviews.get(
					mit.next())).Write(ds);
					}
					
					if(this.env.getCPYourVersion() >= 20080505) ds.writeString(this.javaScriptLogs);

					break;

				case GET_DAMO_META_INFO:
					dataModule.Write(ds);
					ds.writeInt(fieldList.length);
					for (int i = 0; i < fieldList.length; i++) {
						fieldList[i].write(ds);
					}
					try {
						dataModule.CleanUp();
					} catch(Exception cancelE) {};
					if(this.env.getCPYourVersion() >= 20080505) ds.writeString(this.javaScriptLogs);
					break;

				case GET_DAMO_FUNCTIONS:
					ds.write(responseData);
					break;

				case GET_TABLE_INFO:
					tableInfo.write(ds);
					break;

				case GET_FIELD_INFO:
					ds.writeInt(fieldList.length);
					for (int i = 0; i < fieldList.length; i++) {
						fieldList[i].write(ds);
					}
					break;
				case GET_NODE_ENTRIES:
					// The tree is sent depth-first, each node before its children, with no
					// separate child count written here.
					writeNodeTree(rootNode, ds);
					break;
				case GET_XML_PREVIEW:
				case GET_DATAMODULE:
					dataModule.Write(ds);
					try {
						dataModule.CleanUp();
					} catch(Exception cancelE) {};
					break;
				case GET_TRANSACTION_SET:
					dataModule.Write(ds);
					ds.writeInt(fieldList.length);
					for (int i = 0; i < fieldList.length; i++) {
						fieldList[i].write(ds);
					}

					try {
						dataModule.CleanUp();
					} catch(Exception cancelE) {};
					if(this.env.getCPYourVersion() >= 20080505) ds.writeString(this.javaScriptLogs);
					break;
			}
			// Flushed once after the whole payload so the client receives the complete message.
			ds.flush();
		} catch(IOException e) {
			// Write failures are logged and rethrown unchanged so the caller sees the original
			// IOException.
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * Recursive pre-order walk: writes the node, then each child subtree in index order; a leaf
	 * writes only itself.
	 */
	private void writeNodeTree(NodeEntry node, OZDataOutputStream ds)
					throws IOException {
		node.write(ds);
		int cCount = node.getChildCount();
		if (cCount > 0)
			for (int i = 0; i < cCount; i++) {
				writeNodeTree((NodeEntry) node.getChildAt(i), ds);
			}
	}

	@Override
	public void read(OZDataInputStream ds)
					throws IOException {
		// Reads only the header, environment then type; no type-specific payload is decoded here.
		try {
			env.read(ds);
			setType(ds.readInt());
		} catch(IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}
}
