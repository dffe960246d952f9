/*
 * Holds the wire form of a data-bind configuration request. write emits the class name, the
 * environment and the type; only for SET_DATABIND_CONFIG does it add a count followed by that many
 * key/value string pairs. read consumes the same fields but begins at the environment, so the
 * class name has to be taken off the stream before read is called. FrameworkRequestDataBind then
 * acts on the decoded type and properties.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestDataBindCM extends OZCPRequestAbstract implements
		OZFrameworkConst {

	protected final static OZLog cat = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".FrameworkRequestDataBind");

	public FrameworkRequestDataBindCM() {
		setClassName("oz.framework.cp.message.FrameworkRequestDataBind");
	}

	protected SortProperties m_prop;

	public SortProperties getProperty() {
		return m_prop;
	}

	public void setProperty(SortProperties prop) {
		m_prop = prop;
	}

	public void read(OZDataInputStream is) throws IOException {
		try {
			env.read(is);
			setType(is.readInt());
			int i;
			switch (type) {
			case SET_DATABIND_CONFIG: {
				int count;
				// A fresh SortProperties is built on each read, so pairs from an earlier message
				// do not remain. A count of 3 gives three setProperty calls and logs
				// "DataBindConfigProperty;Properties::3".
				m_prop = new SortProperties();
				count = is.readInt();

				for (i = 0; i < count; i++) {
					m_prop.setProperty(is.readString(), is.readString());
				}
				serviceParameter.append("DataBindConfigProperty;Properties::");
				serviceParameter.append(count);
				break;
			}
			default:
			}

		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream os) throws IOException {
		try {
			os.writeString(this.getClassName());
			env.write(os);
			os.writeInt(getType());

			switch (type) {
			case SET_DATABIND_CONFIG: {
				// m_prop must be set before a SET request is written. Keys go out in
				// propertyNames() order, and a key with no value is sent as "".
				os.writeInt(m_prop.size());
				Vector v = m_prop.propertyNames();
				String key;
				String value = "";

				for (int i = 0; i < v.size(); i++) {
					key = (String) v.elementAt(i);
					os.writeString(key);
					value = m_prop.getProperty(key, "");
					os.writeString(value);
				}

				break;
			}
			default:
				break;
			}

			os.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

}
