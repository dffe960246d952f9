/*
 * Parses a space-separated list of xmlns:prefix='uri' declarations. Each pair is registered with
 * the jaxen SimpleNamespaceContext and also kept in a local map returned by getNamespaceURI.
 */
package oz.dm.meta.xmldtd;

import com.ralreto.log4oz.OZLog;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jaxen.SimpleNamespaceContext;

public class OZDom4jTNSContext extends SimpleNamespaceContext {
	private HashMap namespaces = new HashMap();

	
	public OZDom4jTNSContext(String NSURI, OZLog logger) {
		
		if (NSURI == null || NSURI.length() == 0)
			return;
		StringTokenizer tokens = new StringTokenizer(NSURI, " ");
	
		String prefix = null;
		String url = null;
		
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token != null && token.startsWith("xmlns:")) {
				int idx = token.indexOf("=");

				// For xmlns:a='urn:x', the prefix is "a", and the URL skips '=' plus the opening
				// quote and drops the final character. A token without '=' makes idx -1 and
				// substring throws.
				prefix = token.substring(6, idx);
				url = token.substring(idx + 2, token.length() - 1);
				this.namespaces.put(prefix, url);
				this.addNamespace(prefix, url);
				if (logger != null) {
					logger.debug("put on namespace -> " + prefix + "='" + url + "'");
				}
			}
			url = null;
		}
	}
	
	public Map getNamespaceURI() {
		return this.namespaces;
	}
}
