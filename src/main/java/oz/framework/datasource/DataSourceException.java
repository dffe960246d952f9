package oz.framework.datasource;

import oz.framework.cp.OZCPException;

/**
 * The exception class for data source manager.
 * 
 */
public class DataSourceException extends OZCPException
{

	/**
	 * Instantiates a new data source exception.
	 * @param code the code
	 * @param msg the msg
	 */
	public DataSourceException(int code, String msg)
	{
		super(code, msg);
	}
}
