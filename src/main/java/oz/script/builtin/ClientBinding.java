/*
 * Pairs an OZColor reference with a name; both fields start as null.
 */
package oz.script.builtin;

import oz.client.OZColor;

public class ClientBinding {
	public OZColor client = null;
	public String name = null;
}
