package oz.udl;

import java.util.HashMap;

/**
 * What a user-defined logger is told of an SAP data set, after the function ran.
 */
public interface OZSAPLogTarget extends OZUserDefinedLogTarget {

	HashMap getInputParameters();

	String getResultSetTypes();

	long getFunctionExecuteTime();

	String getFunctionState();
}
