package oz.udl;

/**
 * What a user-defined logger is told of a user data set, after a command of its user data store ran.
 */
public interface OZUDSLogTarget extends OZUserDefinedLogTarget {

	String getExecuteCommand();

	String getCRUDFlagName();

	long getCommandExecuteTime();

	String getCommandState();
}
