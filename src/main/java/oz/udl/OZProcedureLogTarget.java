package oz.udl;

import java.util.ArrayList;

/**
 * What a user-defined logger is told of a stored procedure data set, after the procedure ran.
 */
public interface OZProcedureLogTarget extends OZUserDefinedLogTarget {

	String getDBAlias();

	ArrayList getParameterList();

	long getProcedureExecuteTime();

	String getProcedureState();

	String getDataSetName();
}
