package oz.framework.cp.client;

import oz.usl.OZUSLClient;

/**
 * What a client learnt about a server's user security logic (USL), kept in
 * OZAPIChannel.global_OZCPCache under "USL: " + address + port + URL.
 */
class USLInfo {
	/** 0: no USL, 25: the 2.5 form (usl), 30: the 3.0 form (usl2). */
	public int useUSL = 0;
	/** The server plug-in's class name, sent ahead of each secured message. */
	public String serverUSLName = null;
	/**
	 * Fully qualified, to tell it apart from the imported oz.usl.OZUSLClient with the same simple
	 * name.
	 */
	public oz.cp.OZUSLClient usl = null;
	public OZUSLClient usl2 = null;
}
