/*
 * Implements the javax.xml NamespaceContext from a space-separated list of xmlns:prefix='uri'
 * tokens. The constructor fills a prefix-to-URI table, which the lookup methods then consult.
 */
package oz.dm.meta.xmldtd;

import com.ralreto.log4oz.OZLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.namespace.NamespaceContext;

public class OZTNSContext implements NamespaceContext {

	private Hashtable prefixMap = new Hashtable();


	public OZTNSContext(String NSURI, OZLog logger) {

		if (NSURI == null || NSURI.length() == 0)
			return;
		StringTokenizer tokens = new StringTokenizer(NSURI, " ");

		String prefix = null;
		String url = null;
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token != null && token.startsWith("xmlns:")) {
				int idx = token.indexOf("=");

				prefix = token.substring(6,idx);
				// Assumes the value is wrapped in one quote character on each side; those
				// characters are cut off.
				url = token.substring(idx+2,token.length()-1);
				this.prefixMap.put(prefix, url);
				if (logger != null) {
					logger.debug("put on namespace -> " + prefix + "='"+ url + "'");
				}
			}
			url = null;
		}
	}
	
	

	public String getNamespaceURI(String prefix) {
		// An unknown or unmapped prefix yields "" rather than null.
		String nameSpace = (String) this.prefixMap.get(prefix);

		if (nameSpace == null)
			nameSpace = "";
		return nameSpace;
	}

	public String getPrefix(String nameSpaceURI) {
		Enumeration list = this.prefixMap.keys();
		String prefix = null;
		String url = null;
		while (list.hasMoreElements()) {
			prefix = (String) list.nextElement();
			url = (String) this.prefixMap.get(prefix);
			// The URI comparison ignores case. Hashtable order is unspecified, so when several
			// prefixes share a URI, any of them may be returned.
			if (url != null && url.equalsIgnoreCase(nameSpaceURI))
				return prefix;
			prefix = url = null;
		}
		// Reached only when nothing matched, so the result is null.
		return prefix;
	}

	/**
	 * Always returns null instead of an iterator.
	 */
	public Iterator getPrefixes(String ns) {
		return null;
	}
}
