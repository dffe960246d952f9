package oz.udl;

/**
 * What a user-defined logger is told of a ClearQuest data set, after its query ran.
 */
public interface OZClearQuestLogTarget extends OZUserDefinedLogTarget {

	String getExecuteType();

	String getQuerySubType();

	long getQueryExecuteTime();

	String getQueryState();
}
