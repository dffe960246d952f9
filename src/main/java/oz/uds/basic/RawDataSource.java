package oz.uds.basic;

/** A store whose data can be read raw (before it becomes a result set), by a command. */
public interface RawDataSource {

	/**
	 * The type of the result depends on the store and on the command.
	 */
	Object getRawData(String command) throws oz.uds.OZUserDataStoreException;
}
