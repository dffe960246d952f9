package oz.udl;

import java.util.HashMap;
import java.util.Vector;

/**
 * What a user-defined logger is told of a database data set, after its query ran.
 */
public interface OZRDBLogTarget extends OZUserDefinedLogTarget {

	String getDBAlias();

	Vector getPreparedQueryValue();

	String getCRUDFlagName();

	String getODIName();

	String getDataSetName();

	String getDataStoreName();

	String getDBExecuteQuery();

	boolean isPrepared();

	String getExecuteQueryState();

	long getQueryExecuteTime();

	/** The parameters of the data module, by name. */
	HashMap getOZParam();
}
