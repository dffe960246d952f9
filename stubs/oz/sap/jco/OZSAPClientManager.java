package oz.sap.jco;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.sap.ISAPClientInfo;
import oz.framework.sap.SAPClientManager;
import oz.server.PathProperties;
import oz.util.OZAttributeList;
import oz.util.SortProperties;

/**
 * STAND-IN for the SAP connector's client pool manager (oz.sap.jco.OZSAPClientManager), which is
 * outside code and is not rebuilt here; ResourceManager loads it by name at start. It reaches no
 * SAP system: it only keeps the client pool settings that the administration messages 1541-1545
 * list, add, change and remove, in the SAP client file (PathProperties
 * getSAPClientConfigureFileName), one line per setting, alias.key=value, the pool's type under
 * alias.type. Pools given by loadProperties (a data store's alias file in the local modes) are
 * kept in memory until release.
 */
public class OZSAPClientManager extends SAPClientManager {

	private static final String TYPE = "type";

	private final String file = PathProperties.getInstance().getSAPClientConfigureFileName();
	private final OZAttributeList loaded = new OZAttributeList();

	/** Adds the settings of the given alias, or of every alias when it is null. */
	public synchronized void loadProperties(SortProperties properties, String alias) {
		Vector names = properties.propertyNames();
		for (int i = 0; i < names.size(); i++) {
			String key = (String) names.elementAt(i);
			if (alias == null || key.startsWith(alias + '.'))
				loaded.put(key, properties.getProperty(key));
		}
	}

	public synchronized void addClientPool(String alias, String name, OZAttributeList attributes) throws IOException {
		OZAttributeList pools = readFile();
		if (aliases(pools).contains(alias))
			throw new IOException("SAP client pool already exists; " + alias);
		pools.put(alias + '.' + TYPE, name);
		for (int i = 0; i < attributes.count(); i++)
			pools.put(alias + '.' + attributes.getKey(i), attributes.getValue(i));
		save(pools);
	}

	public synchronized void modifyClientPool(String oldAlias, String alias, String name, OZAttributeList attributes) throws IOException {
		removeClientPool(oldAlias);
		addClientPool(alias, name, attributes);
	}

	public synchronized void removeClientPool(String alias) throws IOException {
		OZAttributeList pools = readFile();
		if (!aliases(pools).contains(alias))
			throw new IOException("SAP client pool does not exist; " + alias);
		for (int i = pools.count() - 1; i >= 0; i--)
			if (pools.getKey(i).startsWith(alias + '.'))
				pools.remove(pools.getKey(i));
		save(pools);
	}

	/** Returns the alias of the pool that has these login settings, or null. */
	public synchronized String getSID(String client, String user, String password, String language, String host,
			String systemNumber, String gatewayHost, String gatewayService) {
		String[] keys = { "client", "user", "host", "systemNumber" };
		String[] values = { client, user, host, systemNumber };
		Hashtable pools = getAliasList();
		for (Enumeration e = pools.keys(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			OZAttributeList settings = ((ClientInfo) pools.get(alias)).settings;
			boolean same = true;
			for (int i = 0; i < keys.length && same; i++)
				same = String.valueOf(values[i]).equals(settings.get(keys[i]));
			if (same)
				return alias;
		}
		return null;
	}

	/** Alias to ISAPClientInfo: the pool's type and settings. */
	public synchronized Hashtable getAliasList() {
		Hashtable list = new Hashtable();
		OZAttributeList all = readFileQuietly();
		all.putAll(loaded);
		Vector aliases = aliases(all);
		for (int a = 0; a < aliases.size(); a++) {
			String alias = (String) aliases.elementAt(a);
			ClientInfo info = new ClientInfo();
			for (int i = 0; i < all.count(); i++) {
				String key = all.getKey(i);
				if (!key.startsWith(alias + '.'))
					continue;
				if (key.equals(alias + '.' + TYPE))
					info.type = all.getValue(i);
				else
					info.settings.put(key.substring(alias.length() + 1), all.getValue(i));
			}
			list.put(alias, info);
		}
		return list;
	}

	/** Alias to the names of its settings. */
	public synchronized Hashtable getPropertyList() {
		Hashtable list = new Hashtable();
		Hashtable pools = getAliasList();
		for (Enumeration e = pools.keys(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			OZAttributeList settings = ((ClientInfo) pools.get(alias)).settings;
			String[] keys = new String[settings.count()];
			for (int i = 0; i < keys.length; i++)
				keys[i] = settings.getKey(i);
			list.put(alias, keys);
		}
		return list;
	}

	/** Drops the pools that loadProperties added. */
	public synchronized void release() {
		loaded.clear();
	}

	private static Vector aliases(OZAttributeList pools) {
		Vector v = new Vector();
		for (int i = 0; i < pools.count(); i++) {
			String key = pools.getKey(i);
			int dot = key.indexOf('.');
			if (dot > 0 && !v.contains(key.substring(0, dot)))
				v.add(key.substring(0, dot));
		}
		return v;
	}

	private OZAttributeList readFile() throws IOException {
		OZAttributeList pools = new OZAttributeList();
		if (!new File(file).isFile())
			return pools;
		SortProperties p = new SortProperties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		Vector names = p.propertyNames();
		for (int i = 0; i < names.size(); i++)
			pools.put((String) names.elementAt(i), p.getProperty((String) names.elementAt(i)));
		return pools;
	}

	private OZAttributeList readFileQuietly() {
		try {
			return readFile();
		} catch (IOException e) {
			cat.error("Fail to read SAP client file " + file, e);
			return new OZAttributeList();
		}
	}

	private void save(OZAttributeList pools) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(file));
		try {
			for (int i = 0; i < pools.count(); i++)
				out.println(pools.getKey(i) + '=' + pools.getValue(i));
		} finally {
			out.close();
		}
	}

	/** One pool as the administrator is sent it: its type, then its settings. */
	private static class ClientInfo implements ISAPClientInfo {
		String type = "";
		final OZAttributeList settings = new OZAttributeList();

		public void write(OZDataOutputStream dos) throws IOException {
			dos.writeString(type);
			settings.write(dos);
		}
	}
}
