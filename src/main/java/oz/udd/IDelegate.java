package oz.udd;

import java.util.Dictionary;

import oz.framework.dac.OZDACItem;

/**
 * A user-defined delegate: a class named by a data store that writes the rows a client changed
 * (DAC) in its own way. The String results are handed back to the client.
 */
public interface IDelegate {

	/** Prepares the delegate for the data store of that name. */
	void init(String dataStore) throws Exception;

	void close();

	String insert(OZDACItem model, Dictionary ozParam) throws Exception;

	String update(OZDACItem model, Dictionary ozParam) throws Exception;

	String delete(OZDACItem model, Dictionary ozParam) throws Exception;

	String commit() throws Exception;

	void rollback() throws Exception;
}
