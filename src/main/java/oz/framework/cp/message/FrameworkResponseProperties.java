/*
 * Carries server configuration listings selected by a type code. These include property sets, data
 * source aliases and their driver properties, external module and mail configurations, and
 * security policy properties. For most types write sends fields set by the caller, but for several
 * it queries server-wide managers at write time, so those fields are not needed on the sending
 * side. read handles a subset of the types, stores each payload as an attribute list, dictionary,
 * string array or properties in the matching field, and leaves the other fields untouched.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.datasource.DataSourceManager;
import oz.framework.external.ExternalModuleManager;
import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.framework.sap.ISAPClientInfo;
import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseProperties extends OZCPResponseAbstract
		implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
		OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseProperties");

	/**
	 * Chooses which field read fills and which payload write sends; the remaining fields stay as
	 * they were.
	 */
	protected int type;
	private String[] externalPropertyNames;
	private OZAttributeList attributes;
	private Properties properties;
	private Dictionary dictionary;
	private SortProperties sortProperties;
	private boolean externalModule;

	public FrameworkResponseProperties() {
		this.setClassName("oz.framework.cp.message.FrameworkResponseProperties");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String[] getExternalPropertyNames() {
		return externalPropertyNames;
	}

	public void setExternalPropertyNames(String[] externalPropertyNames) {
		this.externalPropertyNames = externalPropertyNames;
	}

	public OZAttributeList getAttributes() {
		return attributes;
	}

	public void setAttributes(OZAttributeList attributes) {
		this.attributes = attributes;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public SortProperties getSortProperties() {
		return sortProperties;
	}

	public void setSortProperties(SortProperties sortProperties) {
		this.sortProperties = sortProperties;
	}

	public void setIsExteral_module(boolean external) {
		this.externalModule = external;
	}

	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read(dis);
			setType(dis.readInt());

			String key, vendor;
			int count, j;
			switch (type) {
			// Both property types arrive as a single OZAttributeList.
			case GET_UDL_PROPERTY:
			case GET_USL_PROPERTY:
				this.attributes = new OZAttributeList();
				attributes.read(dis);
				break;

			case GET_DATASOURCE_ALIAS_LIST:
				// Each entry arrives as a name, a vendor and an attribute list. The vendor is
				// added to that list under VENDOR, so the dictionary maps a name to one list.
				this.dictionary = new Hashtable();
				// A negative count is not rejected here; the loop simply runs zero times.
				count = dis.readInt();
				for (int i = 0; i < count; i++) {
					key = dis.readString();
					vendor = dis.readString();
					OZAttributeList value = new OZAttributeList();
					value.read(dis);
					value.put("VENDOR", vendor);
					this.dictionary.put(key, value);
				}
				break;
				
			case GET_DATASOURCE_PROPERTY_LIST:
				this.dictionary = new Hashtable();
				// Each value is a count-prefixed string array, the layout write produces with
				// writeInt and one writeString per element.
				count = dis.readInt();
				String[] valuesDriver;
				for (int i = 0; i < count; i++) {
					key = dis.readString();
					valuesDriver = readStringArray(dis);
					this.dictionary.put(key, valuesDriver);
				}
				break;
				
			case GET_EXTERNAL_MODULE_LIST:
			case GET_MAIL_ALIAS_LIST:
				this.dictionary = new Hashtable();
				count = dis.readInt();
				OZAttributeList val;
				// Both types share one layout: a namespace key followed by an attribute list.
				for (j = 0; j < count; j++) {
					key = dis.readString();
					val = new OZAttributeList();
					val.read(dis);
					this.dictionary.put(key, val);
				}
				break;

			case GET_EXTERNAL_PROPERTY_LIST:
				this.externalPropertyNames = readStringArray(dis);
				break;

			case ISHIDDEN_EXTERNAL_MODULE:
				this.externalModule = dis.readBoolean();
				break;

			case SECURE_POLICY_LOAD:
				this.sortProperties = StreamUtil.readProperties(dis);
				break;

			default:
			}
		} catch (IOException ie) {
			cat.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}

	public void write(OZDataOutputStream dos) throws IOException {
		// Fetched before the try for every type, so a failure here is outside the logging catch
		// below.
		ExternalModuleManager external = ResourceManager.getInstance()
				.getExternalModuleManager();
		try {
			dos.writeString(this.getClassName());
			env.write(dos);

			OZAttributeList[] vals = null;
			dos.writeInt(getType());

			switch (type) {
			case GET_UDL_PROPERTY:
				attributes.write(dos);
				break;

			case GET_DATASOURCE_ALIAS_LIST:
				// The list comes from DataSourceManager at write time rather than from a field.
				// Each entry is a name, a vendor, then the data source's own serialized form.
				DataSourceManager dataManager = DataSourceManager.getInstance();
				String[] dataSrcs = dataManager.getDataSourceNames();
				dos.writeInt(dataSrcs.length);
				for (int i = 0; i < dataSrcs.length; i++) {
					dos.writeString(dataSrcs[i]);
					dos.writeString(dataManager.getVendor(dataSrcs[i]));
					dataManager.getDataSource(dataSrcs[i]).write(dos);
				}
				break;

			case GET_DATASOURCE_PROPERTY_LIST:
				// Hashtable enumeration order is unspecified, but read puts the entries back into
				// a Hashtable, so only the pairs matter.
				dos.writeInt(dictionary.size());
				Enumeration names = dictionary.keys();
				while (names.hasMoreElements()) {
					String key = (String) names.nextElement();
					dos.writeString(key);
					String[] value = (String[]) dictionary.get(key);
					dos.writeInt(value.length);
					for (int i = 0; i < value.length; i++) {
						dos.writeString(value[i]);
					}
				}
				break;

			case SECURE_POLICY_LOAD:
				StreamUtil.writeProperties(dos, sortProperties);
				break;

			case GET_USL_PROPERTY:
				// Count, then one key string and one value string per property.
				dos.writeInt(properties.size());
				names = properties.propertyNames();
				while (names.hasMoreElements()) {
					String key = (String) names.nextElement();
					dos.writeString(key);
					dos.writeString(properties.getProperty(key));
				}
				break;

			case GET_EXTERNAL_MODULE_LIST:
				// Module attributes come from the external module manager. Each is written as its
				// namespace and then its own serialization, which read stores under that
				// namespace.
				vals = external.getModuleAttributes();
				dos.writeInt(vals.length);
				for (int i = 0; i < vals.length; i++) {
					dos.writeString(vals[i].getNamespace());
					vals[i].write(dos);
				}
				break;

			case GET_EXTERNAL_PROPERTY_LIST:
				// Sends ExternalModuleManager's required key names as a count-prefixed array,
				// which readStringArray reads back.
				String[] names2 = ExternalModuleManager.requiredKeys;
				dos.writeInt(names2.length);
				for (int i = 0; i < names2.length; i++) {
					dos.writeString(names2[i]);
				}
				break;

			case GET_MAIL_ALIAS_LIST:
				ResourceManager.getInstance().getOZMailManager();

				// Mail configurations come from MailManager and use the same namespace-plus-list
				// layout as the module list.
				OZAttributeList[] mailList = MailManager.getInstance().getConfigs();
				dos.writeInt(mailList.length);
				for (int i = 0; i < mailList.length; i++) {
					dos.writeString(mailList[i].getNamespace());
					mailList[i].write(dos);
				}
				break;

			case ISHIDDEN_EXTERNAL_MODULE:
				dos.writeBoolean(externalModule);
				break;

			case GET_SAP_ALIAS_LIST:
				// Dictionary values are cast to ISAPClientInfo, so the caller must fill the
				// dictionary with those objects for this type.
				dos.writeInt(dictionary.size());
				names = dictionary.keys();
				while (names.hasMoreElements()) {
					String key = (String) names.nextElement();
					dos.writeString(key);
					((ISAPClientInfo) dictionary.get(key)).write(dos);
				}
				break;

			case GET_SAP_PROPERTY_LIST:
				dos.writeInt(dictionary.size());
				names = dictionary.keys();
				while (names.hasMoreElements()) {
					String key = (String) names.nextElement();
					dos.writeString(key);

					// For this type the dictionary values must be String arrays.
					String[] value = (String[]) dictionary.get(key);
					int size = value.length;
					dos.writeInt(size);
					for (int j = 0; j < size; j++) {
						dos.writeString(value[j]);
					}
				}
				break;

			case GET_SVGVIEWER_ALIAS_LIST:
				// SVG viewer attributes use the same namespace-plus-list layout.
				vals = ResourceManager.getInstance().getSVGViewerManager().getAttributes();
				dos.writeInt(vals.length);
				for (int i = 0; i < vals.length; i++) {
					dos.writeString(vals[i].getNamespace());
					vals[i].write(dos);
				}
				break;

			case GET_UDR_PROPERTY:
				// The UDR manager writes its own payload directly to the stream.
				ResourceManager.getInstance().getUDRManager().writeTo(dos);
				break;

			default:
			}

			dos.flush();
		} catch (IOException ie) {
			cat.error("Error occured in writing Message on network", ie);
			throw ie;
		}
	}

	/**
	 * Count-prefixed string read: a negative count is rejected, zero yields an empty array, and a
	 * count of 2 followed by x and y yields {x, y}.
	 */
	private String[] readStringArray(OZDataInputStream dis) throws IOException {
		int count = dis.readInt();
		if (count < 0) throw new IOException("Negative count of string array");
		ArrayList values = new ArrayList();
		for (int i = 0; i < count; i++) {
			values.add(dis.readString());
		}
		return (String[]) values.toArray(new String[values.size()]);
	}
}
