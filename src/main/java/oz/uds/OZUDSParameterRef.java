package oz.uds;

import java.util.Hashtable;

/** A user data store that is given the data module's parameters. */
public interface OZUDSParameterRef {

	/**
	 * These are the parameters of the data module that names the store.
	 */
	void setParameters(Hashtable parameters);
}
